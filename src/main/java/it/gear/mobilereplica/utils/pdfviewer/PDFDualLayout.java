/*
 * Dual-page layout that, while zoomed in, keeps horizontal movement inside the current page's cell
 * unless the navigation-while-zoomed resource allows leaving it; smart zoom mode always confines
 * it. mZooming is set in vZoomStart and cleared only when vZoomEnd succeeds, which lifts the clamp
 * during a pinch. mFlingHandled lets vFling send one fling to smart zoom until vSetX or vZoomStart
 * resets it. After each scroll and move end, overlay views, the smart-zoom listener and the speech
 * position are updated through ReaderHandler and PDFUtils.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.radaee.pdf.Global;
import com.radaee.view.PDFLayoutDual;

import it.gear.mobilereplica.base.R;

class PDFDualLayout extends PDFLayoutDual {

    private boolean mZooming;
    private boolean mFlingHandled;
    private Context mContext;

    PDFDualLayout(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void vFindGoto() {
        //do nothing
    }

    @Override
    public void vZoomStart() {
        mZooming = true;
        mFlingHandled = false;
        super.vZoomStart();
    }

    @Override
    public boolean vZoomEnd() {
        // A failed end leaves mZooming set, so the clamps stay off until a later end succeeds.
        boolean result = super.vZoomEnd();
        if (result) {
            mZooming = false;
        }
        return result;
    }

    // Keeps the horizontal position inside the current page while zoomed
    @Override
    public void vSetX(int x) {
        mFlingHandled = false;
        if (vGetScale() > vGetMinScale()) {
            if (!(mContext.getResources().getBoolean(R.bool.enable_navigation_while_zoomed)) || ReaderHandler.mSmartZoomModeActive) {
                int pageno = this.m_pageno;
                // In view type 6 with a landscape view, pages are paired into cells, so page 3
                // maps to cell (3 + 1) / 2 = 2.
                if (Global.def_view == 6 && m_w > m_h) {
                    pageno = (this.m_pageno + 1) / 2;
                }
                if (!mZooming && !ReaderHandler.mRightLeftZoomTV) {
                    // The right clamp runs first and the left clamp second, so when a cell is
                    // narrower than the view the left edge wins.
                    if (vGetWidth() + x > m_cells[pageno].right)
                        x = m_cells[pageno].right - vGetWidth();
                    if (x <= m_cells[pageno].left) x = m_cells[pageno].left;
                }
            }
        }
        // In smart zoom mode, outside a pinch and without the right-left TV flag, the new x is
        // ignored entirely.
        if (!ReaderHandler.mSmartZoomModeActive || mZooming || ReaderHandler.mRightLeftZoomTV)
            super.vSetX(x);
    }

    @Override
    protected void do_scroll(int x, int y, int tox, int toy) {
        boolean scrollLimited = false;
        if (vGetScale() > vGetMinScale()) {
            if (!(mContext.getResources().getBoolean(R.bool.enable_navigation_while_zoomed)) || ReaderHandler.mSmartZoomModeActive) {
                int pageno = this.m_pageno;
                if (Global.def_view == 6 && m_w > m_h) {
                    pageno = (this.m_pageno + 1) / 2;
                }
                // Shortens the scroll so it stops at the cell edges. With cell 0 to 2000, width
                // 1000, x 900 and tox 300, the limit is 1000, so tox becomes 100 and a toast tells
                // the user the page change is blocked.
                if (pageno > -1 && pageno < m_cells.length) {
                    int left = m_cells[pageno].left;
                    int right = m_cells[pageno].right - m_w;
                    if (x + tox > right) {
                        tox = right - x;
                        scrollLimited = true;
                    }
                    if (x + tox < left) {
                        tox = left - x;
                        scrollLimited = true;
                    }
                    if (scrollLimited) {
                        Toast.makeText(mContext, R.string.page_change_block, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        super.do_scroll(x, y, tox, toy);

        // The scroll distance, scaled against the view size, becomes a delay: tox 100 on width
        // 1000 with toy 0 gives level 100, so the smart-zoom update runs after 50 ms and the
        // speech and overlay updates after 100 ms.
        float vpx = tox * 1000 / m_w;
        float vpy = toy * 1000 / m_h;
        int level = (int) Global.sqrtf((vpx * vpx) + (vpy * vpy));

        if (ReaderHandler.mSmartZoomModeActive) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReaderHandler.updateSmartListener(m_doc, PDFDualLayout.this);
                }
            }, level / 2);
        }
        if (ReaderHandler.mTextToSpeechActive) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReaderHandler.reAdjustAfterZoom(PDFDualLayout.this, m_pageno, 3);
                }
            }, level);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PDFUtils.repositionOverlayViews(PDFDualLayout.this, m_doc, m_pageno);
            }
        }, level);
    }

    @Override
    public boolean vFling(int down_x, int down_y, float x, float y, float vx, float vy) {
        // Only the first fling in smart zoom mode goes to ReaderHandler; the next one, unless
        // reset by vSetX or vZoomStart, is handled by the superclass.
        if (ReaderHandler.mSmartZoomModeActive && !mFlingHandled) {
            mFlingHandled = true;
            ReaderHandler.handleSmartZoomFling(mContext, m_doc, this, ReaderHandler.mFlingX, ReaderHandler.mFlingY, x, y, vy);
            return true;
        }
        mFlingHandled = false;
        return super.vFling(down_x, down_y, x, y, vx, vy);
    }

    @Override
    public void vMoveEnd() {
        // Overlays are repositioned before the superclass finishes the move, and the smart-zoom
        // and speech updates after it.
        PDFUtils.repositionOverlayViews(this, m_doc, m_pageno);
        super.vMoveEnd();
        if (!ReaderHandler.mRightLeftZoomTV && ReaderHandler.mSmartZoomModeActive)
            ReaderHandler.updateSmartListener(m_doc, this);
        if (ReaderHandler.mTextToSpeechActive)
            ReaderHandler.reAdjustAfterZoom(this, m_pageno, 3);
    }

    void scrollAbort() {
        // Both stops are applied so the scroller neither animates further nor reports a running
        // scroll.
        if (m_scroller != null) {
            m_scroller.abortAnimation();
            m_scroller.forceFinished(true);
        }
    }

}
