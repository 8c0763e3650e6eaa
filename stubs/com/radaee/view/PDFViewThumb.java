/*
 * Stand-in for the Radaee PDF SDK's thumbnail strip PDFViewThumb (a commercial SDK that no registry serves): a
 * plain View showing each page's picture, small, in a row (the current one framed), scrolled horizontally; a tap
 * reports the page to its listener.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;

public class PDFViewThumb extends View {
    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }

    private PDFThumbListener m_listener;
    private Document m_doc;
    private int m_x;
    private int m_current;
    private final Paint m_paint = new Paint();
    private final SparseArray<Bitmap> m_thumbs = new SparseArray<Bitmap>();
    private final GestureDetector m_gesture;

    public PDFViewThumb(Context context) {
        super(context);
        m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                vOnMoveEnd(Math.max(0, Math.min(m_x + (int) dx, Math.max(0, count() * cell() - getWidth()))), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                return vOnFling(e2.getX(), e2.getY(), vx, vy);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int page = (int) ((e.getX() + m_x) / cell());
                if (page < count() && m_listener != null) m_listener.OnPageClicked(page);
                return true;
            }
        });
    }

    public void vOpen(Document doc) {
        m_doc = doc;
        m_thumbs.clear();
        invalidate();
    }

    public void vSetThumbListener(PDFThumbListener listener) {
        m_listener = listener;
    }

    public void vSetCurrentPage(int pageno) {
        m_current = pageno;
        invalidate();
    }

    private int count() {
        return m_doc != null ? m_doc.GetPageCount() : 0;
    }

    private int cell() {
        return Math.max(1, getHeight() * 3 / 4);
    }

    protected void vOnMoveEnd(int x, int y) {
        m_x = x;
        invalidate();
    }

    protected boolean vOnFling(float x, float y, float vx, float vy) {
        if (Math.abs(vx) < 500) return false;
        vOnMoveEnd(Math.max(0, Math.min(m_x - (int) (vx / 4), Math.max(0, count() * cell() - getWidth()))), 0);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return m_gesture.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xC0000000);
        for (int i = 0; i < count(); i++) {
            int left = i * cell() - m_x + 4;
            m_paint.setColor(i == m_current ? Color.YELLOW : Color.WHITE);
            canvas.drawRect(left, 4, left + cell() - 8, getHeight() - 4, m_paint);
            Bitmap thumb = thumb(i, cell() - 12, getHeight() - 12);
            if (thumb != null) canvas.drawBitmap(thumb, null, new Rect(left + 2, 6, left + 2 + thumb.getWidth(), 6 + thumb.getHeight()), m_paint);
        }
    }

    /** The page rendered, once, as large as fits the thumbnail's box. */
    private Bitmap thumb(int pageno, int boxW, int boxH) {
        Bitmap bmp = m_thumbs.get(pageno);
        float scale = Math.min(boxW / m_doc.GetPageWidth(pageno), boxH / m_doc.GetPageHeight(pageno));
        int w = (int) (m_doc.GetPageWidth(pageno) * scale), h = (int) (m_doc.GetPageHeight(pageno) * scale);
        if (bmp == null && w > 0 && h > 0) {
            int[] pixels = m_doc.RenderPage(pageno, w, h);
            if (pixels == null) return null;
            bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            m_thumbs.put(pageno, bmp);
        }
        return bmp;
    }
}
