/*
 * Thumbnail strip that tells its listener each time a scroll settles. The listener is passed to
 * the superclass and also kept here, and it is called after each move end and after each fling the
 * superclass accepts, so callers can react without polling the scroll position.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;

import com.radaee.view.PDFViewThumb;

public class MRPDFThumbLayout extends PDFViewThumb {

    private ThumbListener mThumbListener;

    MRPDFThumbLayout(Context context) {
        super(context);
    }

    @Override
    protected void vOnMoveEnd(int x, int y) {
        super.vOnMoveEnd(x, y);
        // Called after the superclass finishes, so the listener sees the final position.
        if (mThumbListener != null) {
            mThumbListener.OnThumbsScrolled();
        }
    }


    @Override
    protected boolean vOnFling(float x, float y, float vx, float vy) {
        boolean flingResult = super.vOnFling(x, y, vx, vy);
        // Flings the superclass rejects cause no notification.
        if (flingResult && mThumbListener != null) {
            mThumbListener.OnThumbsScrolled();
        }
        return flingResult;
    }

    void setThumbListener(ThumbListener listener) {
        // One object serves both as the superclass thumb listener and as the scroll callback.
        super.vSetThumbListener(listener);
        this.mThumbListener = listener;
    }

    public interface ThumbListener extends PDFThumbListener {
        void OnThumbsScrolled();
    }
}
