/*
 * Stand-in for the Radaee PDF SDK's reader view PDFLayoutView (a commercial SDK that no registry serves): a plain
 * View that shows the pages of a layout, each a PDFBox rendering on a page-coloured rect, scrolls, flings, zooms
 * (pinch), taps annotations, selects text between two points and highlights the selection.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.PDFLayoutDual;
import com.radaee.view.VPage;

public class PDFLayoutView extends View implements PDFLayout.LayoutListener {
    /** What the reader hears from the view. */
    public interface PDFLayoutListener {
        void OnPDFPageChanged(int pageno);

        void OnPDFAnnotTapped(Page.Annotation annot, int pageno);

        void OnPDFBlankTapped();

        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);

        void OnPDFSelectEnd(String text);

        void OnPDFPageRendered(int pageno);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();
    }

    protected PDFLayout m_layout;
    private Document m_doc;
    private PDFLayoutListener m_listener;
    private final SparseArray<Bitmap> m_renders = new SparseArray<Bitmap>();
    private final Paint m_paint = new Paint();
    private GestureDetector m_gesture;
    private ScaleGestureDetector m_scale;
    private boolean m_select_mode;
    private Page m_sel_page;
    private int m_sel_pageno = -1;
    private int m_sel_start = -1;
    private int m_sel_end = -1;

    public PDFLayoutView(Context context) {
        super(context);
        init(context);
    }

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                m_layout.vSetX(m_layout.vGetX() + (int) dx);
                m_layout.vSetY(m_layout.vGetY() + (int) dy);
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                boolean moved = m_layout.vFling(e1 != null ? (int) e1.getX() : 0, e1 != null ? (int) e1.getY() : 0, e2.getX(), e2.getY(), vx, vy);
                invalidate();
                return moved;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                PDFLayout.PDFPos pos = m_layout.vGetPos((int) e.getX(), (int) e.getY());
                Page page = pos != null ? m_doc.GetPage(pos.pageno) : null;
                Page.Annotation annot = page != null ? page.GetAnnotFromPoint(pos.x, pos.y) : null;
                if (m_listener != null) {
                    if (annot != null) m_listener.OnPDFAnnotTapped(annot, pos.pageno);
                    else m_listener.OnPDFBlankTapped();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return m_listener != null && m_listener.OnPDFDoubleTapped(m_layout, e.getX(), e.getY());
            }
        });
        m_scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                m_layout.vZoomStart();
                if (m_listener != null) m_listener.OnPDFZoomStart();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                PDFLayout.PDFPos pos = m_layout.vGetPos((int) d.getFocusX(), (int) d.getFocusY());
                m_layout.vZoomSet((int) d.getFocusX(), (int) d.getFocusY(), pos, m_layout.vGetZoom() * d.getScaleFactor());
                invalidate();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                m_layout.vZoomEnd();
                if (m_listener != null) m_listener.OnPDFZoomEnd();
            }
        });
    }

    public void PDFOpen(Document doc, PDFLayoutListener listener) {
        m_doc = doc;
        m_listener = listener;
        PDFSetView(Global.def_view);
    }

    /** Lays the pages out: the dual layouts (3, 4, 6) in pairs, the others one page a cell. */
    public void PDFSetView(int view_type) {
        // Every view type is built on PDFLayoutDual here, with the non-dual types only given one
        // page a cell; the Radaee view builds a separate layout class for each type, such as a
        // vertical layout for 0 and a horizontal one for 1.
        PDFLayoutDual layout = new PDFLayoutDual(getContext());
        boolean dual = view_type == 3 || view_type == 4 || view_type == 6;
        layout.vSetLayoutPara(null, dual ? null : new boolean[0], false, false);
        m_layout = layout;
        m_renders.clear();
        if (m_doc != null) {
            m_layout.vOpen(m_doc, this);
            if (getWidth() > 0 && getHeight() > 0) m_layout.vResize(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (m_layout != null) {
            m_layout.vResize(w, h);
            m_layout.vMoveEnd();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        if (m_layout == null || m_doc == null) return;
        for (int i = 0; i < m_doc.GetPageCount(); i++) {
            VPage p = m_layout.vGetPage(i);
            if (p == null) continue;
            int left = p.GetX() - m_layout.vGetX(), top = p.GetY() - m_layout.vGetY();
            if (left > getWidth() || top > getHeight() || left + p.GetWidth() < 0 || top + p.GetHeight() < 0) continue;
            Rect dst = new Rect(left, top, left + p.GetWidth(), top + p.GetHeight());
            m_paint.setColor(Color.WHITE);
            canvas.drawRect(dst, m_paint);
            Bitmap bmp = render(i);
            if (bmp != null) canvas.drawBitmap(bmp, null, dst, m_paint);
            if (m_listener != null) m_listener.OnPDFPageRendered(i);
        }
        if (m_sel_page != null && m_sel_start >= 0) {
            m_paint.setColor(0x400000FF);
            VPage p = m_layout.vGetPage(m_sel_pageno);
            float[] r = new float[4];
            for (int c = Math.min(m_sel_start, m_sel_end); c <= Math.max(m_sel_start, m_sel_end); c++) {
                m_sel_page.ObjsGetCharRect(c, r);
                canvas.drawRect(p.GetVX(r[0]) - m_layout.vGetX(), p.GetVY(r[3]) - m_layout.vGetY(),
                        p.GetVX(r[2]) - m_layout.vGetX(), p.GetVY(r[1]) - m_layout.vGetY(), m_paint);
            }
        }
    }

    private Bitmap render(int pageno) {
        Bitmap bmp = m_renders.get(pageno);
        if (bmp == null) {
            int w = (int) m_doc.GetPageWidth(pageno), h = (int) m_doc.GetPageHeight(pageno);
            int[] pixels = m_doc.RenderPage(pageno, w, h);
            if (pixels == null) return null;
            bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            m_renders.put(pageno, bmp);
        }
        return bmp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_layout == null) return false;
        if (m_select_mode) {
            PDFLayout.PDFPos pos = m_layout.vGetPos((int) event.getX(), (int) event.getY());
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                m_sel_pageno = pos.pageno;
                m_sel_page = m_doc.GetPage(pos.pageno);
                m_sel_page.ObjsStart();
                m_sel_start = m_sel_page.ObjsGetCharIndex(pos.x, pos.y);
                m_sel_end = m_sel_start;
                while (m_sel_start > 0 && !Character.isWhitespace(m_sel_page.ObjsGetString(m_sel_start - 1, m_sel_start).charAt(0))) m_sel_start--;
                while (m_sel_end >= 0 && m_sel_end + 1 < m_sel_page.ObjsGetCharCount() && !Character.isWhitespace(m_sel_page.ObjsGetString(m_sel_end + 1, m_sel_end + 2).charAt(0))) m_sel_end++;
            } else if (pos.pageno == m_sel_pageno && m_sel_start >= 0) {
                int c = m_sel_page.ObjsGetCharIndex(pos.x, pos.y);
                if (c >= 0) m_sel_end = c;
            }
            if (m_sel_start >= 0 && m_listener != null) {
                m_listener.OnPDFSelectEnd(m_sel_page.ObjsGetString(Math.min(m_sel_start, m_sel_end), Math.max(m_sel_start, m_sel_end) + 1));
            }
            invalidate();
            return true;
        }
        boolean handled = m_scale.onTouchEvent(event);
        if (!m_scale.isInProgress()) handled = m_gesture.onTouchEvent(event) | handled;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            m_layout.vMoveEnd();
            invalidate();
        }
        return handled;
    }

    /** Turns text selection on, or off (dropping the selection). */
    public void PDFSetSelect() {
        m_select_mode = !m_select_mode;
        if (!m_select_mode) {
            m_sel_page = null;
            m_sel_start = m_sel_end = -1;
        }
        invalidate();
    }

    /** Marks up the selection (0 = highlight). */
    public boolean PDFSetSelMarkup(int type) {
        if (m_sel_page == null || m_sel_start < 0) return false;
        boolean done = m_sel_page.AddAnnotMarkup(Math.min(m_sel_start, m_sel_end), Math.max(m_sel_start, m_sel_end) + 1, type);
        refreshCurrentPage();
        return done;
    }

    /**
     * The body is empty, so nothing is removed; in the Radaee view this removes the annotation
     * being edited from its page.
     */
    public void PDFRemoveAnnot() {
    }

    /**
     * This stub only redraws; in the Radaee view this also ends work on the annotation being
     * edited.
     */
    public void PDFEndAnnot() {
        invalidate();
    }

    public void refreshCurrentPage() {
        m_renders.remove(PDFGetCurrPage());
        invalidate();
    }

    public int PDFGetCurrPage() {
        return m_layout != null ? m_layout.vGetCurrPage() : 0;
    }

    public void PDFGotoPage(int pageno) {
        m_layout.vGotoPage(pageno);
        invalidate();
    }

    public float PDFGetScale() {
        return m_layout.vGetScale();
    }

    public float PDFGetMinScale() {
        return m_layout.vGetMinScale();
    }

    public boolean PDFCanSave() {
        return m_doc != null && m_doc.IsOpened();
    }

    public Document PDFGetDoc() {
        return m_doc;
    }

    public PDFLayout.PDFPos PDFGetPos(int x, int y) {
        return m_layout.vGetPos(x, y);
    }

    @Override
    public void OnPageChanged(int pageno) {
        if (m_listener != null) m_listener.OnPDFPageChanged(pageno);
    }

    @Override
    public void OnRedraw() {
        invalidate();
    }
}
