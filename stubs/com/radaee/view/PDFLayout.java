/*
 * Stand-in for the Radaee PDF SDK's PDFLayout (a commercial SDK that no registry serves): the geometry of a
 * reader view, not a View itself. It places the pages at the current scale, keeps the scroll position, maps view
 * points to PDF points and back, zooms around a point and turns pages on a fling.
 */
package com.radaee.view;

import android.content.Context;
import android.widget.Scroller;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public abstract class PDFLayout {
    public static class PDFPos {
        public float x;
        public float y;
        public int pageno;
    }

    /** What a layout tells its view. */
    public interface LayoutListener {
        void OnPageChanged(int pageno);

        void OnRedraw();
    }

    protected final Context m_ctx;
    protected Document m_doc;
    protected LayoutListener m_listener;
    protected VPage[] m_pages;
    protected int m_pageno;
    protected int m_w;
    protected int m_h;
    /** The size of everything laid out, in pixels at the current scale. */
    protected int m_tw;
    protected int m_th;
    protected int m_x;
    protected int m_y;
    protected float m_scale;
    protected float m_scale_min;
    protected Scroller m_scroller;

    public PDFLayout(Context ctx) {
        m_ctx = ctx;
        m_scroller = new Scroller(ctx);
    }

    public void vOpen(Document doc, LayoutListener listener) {
        m_doc = doc;
        m_listener = listener;
        m_pages = new VPage[doc.GetPageCount()];
        for (int i = 0; i < m_pages.length; i++) m_pages[i] = new VPage(doc, i);
        if (m_w > 0 && m_h > 0) vResize(m_w, m_h);
    }

    public void vResize(int w, int h) {
        if (w <= 0 || h <= 0 || m_pages == null) return;
        m_w = w;
        m_h = h;
        m_scale_min = vMinScale();
        if (m_scale < m_scale_min) m_scale = m_scale_min;
        vLayout();
        vSetX(m_x);
        vSetY(m_y);
    }

    /** The scale at which the widest cell fits the view. */
    protected abstract float vMinScale();

    /** Places the pages (VPage positions) and sets m_tw, m_th for m_scale. */
    protected abstract void vLayout();

    public VPage vGetPage(int pageno) {
        return m_pages != null && pageno >= 0 && pageno < m_pages.length ? m_pages[pageno] : null;
    }

    public int vGetX() {
        return m_x;
    }

    public int vGetY() {
        return m_y;
    }

    public void vSetX(int x) {
        m_x = Math.max(0, Math.min(x, m_tw - m_w));
    }

    public void vSetY(int y) {
        m_y = Math.max(0, Math.min(y, m_th - m_h));
    }

    public int vGetWidth() {
        return m_w;
    }

    public int vGetHeight() {
        return m_h;
    }

    public float vGetScale() {
        return m_scale;
    }

    public float vGetMinScale() {
        return m_scale_min;
    }

    /** The zoom factor: the scale over the minimum scale. */
    public float vGetZoom() {
        return m_scale_min > 0 ? m_scale / m_scale_min : 1;
    }

    /** The page and PDF point under a view point. */
    public PDFPos vGetPos(int vx, int vy) {
        if (m_pages == null || m_pages.length == 0) return null;
        int cx = vx + m_x, cy = vy + m_y;
        VPage best = m_pages[0];
        long bestDist = Long.MAX_VALUE;
        for (VPage p : m_pages) {
            long dx = cx < p.m_x ? p.m_x - cx : Math.max(0, cx - (p.m_x + p.GetWidth()));
            long dy = cy < p.m_y ? p.m_y - cy : Math.max(0, cy - (p.m_y + p.GetHeight()));
            if (dx + dy < bestDist) {
                bestDist = dx + dy;
                best = p;
            }
        }
        PDFPos pos = new PDFPos();
        pos.pageno = best.GetPageNo();
        pos.x = best.ToPDFX(cx);
        pos.y = best.ToPDFY(cy);
        return pos;
    }

    /** Scrolls so that the PDF point pos stands at the view point (vx, vy). */
    public void vSetPos(int vx, int vy, PDFPos pos) {
        VPage p = vGetPage(pos.pageno);
        if (p == null) return;
        vSetX((int) (p.GetVX(pos.x) - vx));
        vSetY((int) (p.GetVY(pos.y) - vy));
    }

    public void vZoomStart() {
    }

    public boolean vZoomEnd() {
        vMoveEnd();
        return true;
    }

    /** Sets the zoom factor (1 = the minimum scale) keeping pos at the view point (vx, vy). */
    public void vZoomSet(int vx, int vy, PDFPos pos, float zoom) {
        m_scale = Math.max(m_scale_min, Math.min(m_scale_min * zoom, m_scale_min * Math.max(1, Global.zoomLevel)));
        vLayout();
        if (pos != null) vSetPos(vx, vy, pos);
    }

    protected void do_scroll(int x, int y, int tox, int toy) {
        vSetX(x + tox);
        vSetY(y + toy);
        if (m_listener != null) m_listener.OnRedraw();
    }

    protected void vFindGoto() {
    }

    /** Turns to the next or previous page on a quick horizontal fling; true when it moved. */
    public boolean vFling(int down_x, int down_y, float x, float y, float vx, float vy) {
        if (Math.abs(vx) < 500 || Math.abs(vx) < Math.abs(vy) || vGetScale() > vGetMinScale()) return false;
        vGotoPage(vPageStep(m_pageno, vx < 0 ? 1 : -1));
        return true;
    }

    /** The first page of the cell next to the one of pageno, dir 1 forward, -1 back. */
    protected int vPageStep(int pageno, int dir) {
        return Math.max(0, Math.min(m_pages.length - 1, pageno + dir));
    }

    public void vGotoPage(int pageno) {
        VPage p = vGetPage(pageno);
        if (p == null) return;
        do_scroll(m_x, m_y, p.m_x - (m_w - p.GetWidth()) / 2 - m_x, p.m_y - m_y);
        vFindGoto();
        vMoveEnd();
    }

    /** Makes the page at the centre of the view the current one. */
    public void vMoveEnd() {
        if (m_pages == null || m_pages.length == 0 || m_w == 0) return;
        PDFPos pos = vGetPos(m_w / 2, m_h / 2);
        int pageno = vCellFirstPage(pos.pageno);
        if (pageno != m_pageno) {
            m_pageno = pageno;
            if (m_listener != null) m_listener.OnPageChanged(pageno);
        }
    }

    /** The current page: the first page of the cell at the centre of the view. */
    public int vGetCurrPage() {
        vMoveEnd();
        return m_pageno;
    }

    protected int vCellFirstPage(int pageno) {
        return pageno;
    }
}
