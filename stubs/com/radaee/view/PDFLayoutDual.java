/*
 * Stand-in for the Radaee PDF SDK's PDFLayoutDual (a commercial SDK that no registry serves): pages side by side
 * in cells from left to right, one or two pages a cell, scrolled horizontally.
 */
package com.radaee.view;

import android.content.Context;

public class PDFLayoutDual extends PDFLayout {
    public static class PDFCell {
        public int left;
        public int right;
        public int page_left;
        public int page_right = -1;
    }

    protected PDFCell[] m_cells;
    private boolean[] m_verts;
    private boolean[] m_horzs;
    private boolean m_first_alone;

    public PDFLayoutDual(Context ctx) {
        super(ctx);
    }

    /**
     * Which cells show two pages: verts in a tall view, horzs in a wide one (null: single pages when tall, pairs
     * when wide); first_alone keeps the first page in a cell of its own.
     */
    public void vSetLayoutPara(boolean[] verts, boolean[] horzs, boolean first_alone, boolean unused) {
        m_verts = verts;
        m_horzs = horzs;
        m_first_alone = first_alone;
    }

    private void vBuildCells() {
        boolean wide = m_w > m_h;
        boolean[] pairs = wide ? m_horzs : m_verts;
        java.util.List<PDFCell> cells = new java.util.ArrayList<PDFCell>();
        for (int p = 0; p < m_pages.length; ) {
            PDFCell c = new PDFCell();
            c.page_left = p;
            boolean pair = pairs == null ? wide : cells.size() < pairs.length && pairs[cells.size()];
            if (pair && !(m_first_alone && p == 0) && p + 1 < m_pages.length) c.page_right = p + 1;
            cells.add(c);
            p += c.page_right >= 0 ? 2 : 1;
        }
        m_cells = cells.toArray(new PDFCell[0]);
    }

    @Override
    protected float vMinScale() {
        vBuildCells();
        float min = Float.MAX_VALUE;
        for (PDFCell c : m_cells) {
            VPage l = m_pages[c.page_left];
            float w = l.m_pdf_w + (c.page_right >= 0 ? m_pages[c.page_right].m_pdf_w : 0);
            float h = m_doc.GetPageHeight(c.page_left);
            min = Math.min(min, Math.min(m_w / w, m_h / h));
        }
        return min == Float.MAX_VALUE ? 1 : min;
    }

    @Override
    protected void vLayout() {
        int x = 0;
        m_th = m_h;
        for (PDFCell c : m_cells) {
            VPage l = m_pages[c.page_left];
            VPage r = c.page_right >= 0 ? m_pages[c.page_right] : null;
            l.m_scale = m_scale;
            if (r != null) r.m_scale = m_scale;
            int pagesW = l.GetWidth() + (r != null ? r.GetWidth() : 0);
            int cellW = Math.max(m_w, pagesW);
            c.left = x;
            c.right = x + cellW;
            l.m_x = x + (cellW - pagesW) / 2;
            if (r != null) r.m_x = l.m_x + l.GetWidth();
            m_th = Math.max(m_th, l.GetHeight());
            x += cellW;
        }
        m_tw = x;
        for (VPage p : m_pages) p.m_y = Math.max(0, (m_th - p.GetHeight()) / 2);
    }

    private int vCellOf(int pageno) {
        for (int i = 0; m_cells != null && i < m_cells.length; i++) {
            if (m_cells[i].page_left == pageno || m_cells[i].page_right == pageno) return i;
        }
        return 0;
    }

    @Override
    protected int vPageStep(int pageno, int dir) {
        int cell = Math.max(0, Math.min(m_cells.length - 1, vCellOf(pageno) + dir));
        return m_cells[cell].page_left;
    }

    @Override
    protected int vCellFirstPage(int pageno) {
        return m_cells != null ? m_cells[vCellOf(pageno)].page_left : pageno;
    }

    @Override
    public void vGotoPage(int pageno) {
        if (m_cells == null) return;
        PDFCell c = m_cells[vCellOf(pageno)];
        do_scroll(m_x, m_y, c.left - m_x, 0);
        vFindGoto();
        vMoveEnd();
    }
}
