/*
 * Extends the Radaee PDF layout view with app overlays and app input handling. PDFOpen must run
 * before PDFSetView, because it stores the document whose page count PDFSetView reads when it
 * swaps in a PDFDualLayout for some view types. onDraw lets the superclass render the pages and
 * then paints the annotation outline, smart-zoom and speech highlights, tag bracket, search hit
 * and media popup on top, much of it taken from static state in ReaderHandler, PDFUtils and
 * DataHolder. Setters store rectangles and flags that the next draw or touch reads, and key
 * presses go to ReaderHandler zoom, navigation and back handlers.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.util.CommonUtil;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.DataHolder;

public class MRPDFLayoutView extends PDFLayoutView {
    /**
     * When true, every touch is reported as handled without reaching the superclass, so the page
     * cannot be moved.
     */
    private boolean mLockMode;
    /**
     * Same effect as the lock flag; drawHighlights resets it to false on each frame while
     * text-to-speech is active.
     */
    private boolean mEventConsumed;
    /**
     * Outline in view coordinates, computed once in setAnnot; later scrolls do not update it.
     */
    private float[] mAnnotRect;
    private Page.Annotation mAnnot;

    /**
     * Search hit in page coordinates, converted against the current page on every draw.
     */
    private float[] mSearchRect;
    private Paint mSearchPaint;

    /**
     * Tag position in page coordinates; index 4 holds the page number it belongs to, so the array
     * needs at least five entries.
     */
    private float[] mTagRect;
    /**
     * Created in setTagRect together with mTagRect, so a non-null mTagRect means this paint
     * exists.
     */
    private Paint mTagPaint;

    private Document mDocument;

    public MRPDFLayoutView(Context context) {
        super(context);
        mLockMode = false;
        mEventConsumed = false;
    }

    public MRPDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLockMode = false;
        mEventConsumed = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Overlays are drawn after the pages in this order, so later ones cover earlier ones and
        // the popup dims everything. Any exception is printed instead of ending the draw pass.
        try {
            super.onDraw(canvas);
            drawAnnot(canvas);
            drawHighlights(canvas);
            drawTagIndicator(canvas);
            drawSearchResultRect(canvas);
            drawPopup(canvas);
            PDFUtils.moveUpdatePopup(mDocument, m_layout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void PDFOpen(final Document doc, PDFLayoutListener listener) {
        mDocument = doc;
        mSearchPaint = new Paint();
        // Splits the packed ARGB int into its four channels, e.g. 0x400000FF gives alpha 64, red
        // 0, green 0 and blue 255.
        mSearchPaint.setARGB(Global.findPrimaryColor >> 24 & 0xff, Global.findPrimaryColor >> 16 & 0xff, Global.findPrimaryColor >> 8 & 0xff, Global.findPrimaryColor & 0xff);
        mSearchPaint.setStyle(Paint.Style.FILL);
        // Fields are set before the superclass opens the document, since opening may already
        // trigger a draw that reads them.
        super.PDFOpen(doc, listener);
    }

    @Override
    public void PDFSetView(int view_type) {
        super.PDFSetView(view_type);

        // Position of the view origin in the layout present after the superclass call, restored
        // after the layout may be swapped below.
        PDFLayout.PDFPos pos = null;
        if (m_layout != null)
            pos = m_layout.vGetPos(0, 0);

        // The first entry of the bools array decides whether the first page is shown alone in the
        // dual layouts.
        TypedArray bools = getResources().obtainTypedArray(R.array.bools);
        boolean firstPageAlone = bools.getBoolean(0, false);
        bools.recycle();

        // Only types 3, 4 and 6 replace the layout; any other type keeps the layout the superclass
        // set up. Types 3 and 4 pass one flag per page, all false for 3 and all true for 4, while
        // 6 passes no array.
        switch (view_type) {
            case 3:
                PDFDualLayout cover = new PDFDualLayout(getContext());
                boolean[] cover_single = new boolean[mDocument.GetPageCount()];
                for (int i = 0; i < cover_single.length; i++)
                    cover_single[i] = false;
                cover.vSetLayoutPara(null, cover_single, firstPageAlone, false);
                m_layout = cover;
                break;
            case 4:
                PDFDualLayout cover_hor = new PDFDualLayout(getContext());
                boolean[] cover_single_hor = new boolean[mDocument.GetPageCount()];
                for (int i = 0; i < cover_single_hor.length; i++)
                    cover_single_hor[i] = true;
                cover_hor.vSetLayoutPara(null, cover_single_hor, firstPageAlone, false);
                m_layout = cover_hor;
                break;
            case 6:
                PDFDualLayout dual = new PDFDualLayout(getContext());
                dual.vSetLayoutPara(null, null, firstPageAlone, false);
                m_layout = dual;
                break;
        }

        // Resize and position restore are skipped while the view has no size yet, since a zero
        // width or height cannot lay out pages.
        m_layout.vOpen(mDocument, this);
        if (getWidth() > 0 && getHeight() > 0) {
            m_layout.vResize(getWidth(), getHeight());
            if (pos != null) {
                m_layout.vSetPos(0, 0, pos);
                m_layout.vMoveEnd();
            }
        }
        invalidate();
    }

    @Override
    public void PDFRemoveAnnot() {
        super.PDFRemoveAnnot();
        // Acts only on an annotation given through setAnnot: it is removed from its page, cleared,
        // and the page is redrawn before annotation mode ends.
        if (mAnnot != null) {
            mAnnot.RemoveFromPage();
            mAnnot = null;
            refreshCurrentPage();
            PDFEndAnnot();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false when no layout exists; when locked or consumed it returns true without
        // letting the superclass scroll or zoom.
        return m_layout != null && (mEventConsumed || mLockMode || (super.onTouchEvent(event)));
    }

    /**
     * Converts the annotation rectangle from page coordinates to view coordinates for drawAnnot.
     * The original index-1 value is saved first because index 1 is overwritten before index 3
     * needs it; the two y values trade places in the result. A null annotation only clears the
     * field and leaves the old rectangle in place.
     */
    public void setAnnot(Page.Annotation annot, int pageNo) {
        this.mAnnot = annot;
        if (mAnnot != null) {
            mAnnotRect = mAnnot.GetRect();
            float top = mAnnotRect[1];
            VPage vpage = m_layout.vGetPage(pageNo);
            mAnnotRect[0] = vpage.GetVX(mAnnotRect[0]) - m_layout.vGetX();
            mAnnotRect[1] = vpage.GetVY(mAnnotRect[3]) - m_layout.vGetY();
            mAnnotRect[2] = vpage.GetVX(mAnnotRect[2]) - m_layout.vGetX();
            mAnnotRect[3] = vpage.GetVY(top) - m_layout.vGetY();
        }
    }

    public void setLock(boolean lock) {
        this.mLockMode = lock;
    }

    public void setEventConsumed(boolean eventConsumed) {
        this.mEventConsumed = eventConsumed;
    }

    public void setSearchResultRect(float [] rect) {
        this.mSearchRect = rect;
    }

    public void setTagRect(float[] mTagRect) {
        this.mTagRect = mTagRect;
        this.mTagPaint = new Paint();
        this.mTagPaint.setColor(Color.RED);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The boolean passed to each ReaderHandler call tells which of its two key codes was
        // pressed. Code 23 is consumed with no action, and code 4 falls back to the superclass
        // only when handleBack declines.
        switch (keyCode) {
            case 19:
            case 20:
                return ReaderHandler.startZoom(keyCode == 19, this, m_layout, mDocument);
            case 126:
            case 127:
            case 85:
                CommonUtil.showPDFOutlines(this, getContext());
                return true;
            case 21:
            case 22:
                return ReaderHandler.handleRightLeftNavigationNew(keyCode == 22, this, m_layout);
            case 23:
                return true;
            case 4:
                return ReaderHandler.handleBack(this, m_layout) || super.onKeyUp(keyCode, event);
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    public PDFLayout getPDFLayout() {
        return m_layout;
    }

    public void resetScale() {
        // Zooms to scale 1.0 around the centre of the layout, keeping the position found at the
        // view origin.
        m_layout.vZoomSet(m_layout.vGetWidth() / 2, m_layout.vGetHeight() / 2, m_layout.vGetPos(0, 0), 1.0f);
        invalidate();
    }

    /*================================================================================================================================*/
    /*================================================================PRIVATE=========================================================*/
    /*================================================================================================================================*/

    //region Draw
    private void drawAnnot(Canvas canvas) {
        // Draws a 2 px, half-transparent black outline from the rectangle stored by setAnnot.
        if (mAnnot != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setARGB(128, 0, 0, 0);
            canvas.drawRect(mAnnotRect[0], mAnnotRect[1], mAnnotRect[2], mAnnotRect[3], paint);
        }
    }

    private void drawHighlights(Canvas canvas) {
        try {
            // The smart-zoom paragraph box is drawn only at or below the minimum scale, so it is
            // hidden once the user zooms in.
            if (ReaderHandler.mSmartZoomModeActive && ReaderHandler.mParaRect != null) {
                if (m_layout != null) {
                    if (m_layout.vGetScale() <= m_layout.vGetMinScale()) {
                        canvas.drawRect(ReaderHandler.mParaRect[0], ReaderHandler.mParaRect[1], ReaderHandler.mParaRect[2], ReaderHandler.mParaRect[3], ReaderHandler.mHighlightPaint);
                    }
                }
            }
            if (ReaderHandler.mTextToSpeechActive) {
                // Clears the consumed flag on every frame during speech, so touches reach the
                // superclass again.
                setEventConsumed(false);
                if (ReaderHandler.mTtsParaRect != null)
                    canvas.drawRect(ReaderHandler.mTtsParaRect[0], ReaderHandler.mTtsParaRect[1], ReaderHandler.mTtsParaRect[2], ReaderHandler.mTtsParaRect[3], ReaderHandler.mTextToSpeechPaint);
                if (ReaderHandler.mSecondParaRect != null)
                    canvas.drawRect(ReaderHandler.mSecondParaRect[0], ReaderHandler.mSecondParaRect[1], ReaderHandler.mSecondParaRect[2], ReaderHandler.mSecondParaRect[3], ReaderHandler.mTextToSpeechPaint);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void drawSearchResultRect(Canvas canvas) {
        try {
            if (mSearchRect != null) {
                float[] pos = new float[4];
                // The stored rectangle is treated as lying on the current page. Indices 3 and 1
                // are swapped for the y values, the same way setAnnot converts a rectangle.
                VPage vpage = m_layout.vGetPage(PDFGetCurrPage());
                pos[0] = vpage.GetVX(mSearchRect[0]) - m_layout.vGetX();
                pos[1] = vpage.GetVY(mSearchRect[3]) - m_layout.vGetY();
                pos[2] = vpage.GetVX(mSearchRect[2]) - m_layout.vGetX();
                pos[3] = vpage.GetVY(mSearchRect[1]) - m_layout.vGetY();

                canvas.drawRect(pos[0], pos[1], pos[2], pos[3], mSearchPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawPopup(Canvas canvas) {
        try {
            // The screen is dimmed with black at the popup's alpha, and the media bitmap is drawn
            // at the popup's left and top; nothing is drawn without a bitmap.
            if (PDFUtils.sPopupAnnot != null && m_layout != null) {
                if (DataHolder.mMediaBitmap != null) {
                    Paint backGroundPaint = new Paint();
                    backGroundPaint.setColor(Color.argb(PDFUtils.sPopupAnnot.mAlpha, 0, 0, 0));
                    canvas.drawRect(0, 0, getWidth(), getHeight(), backGroundPaint);

                    Paint mediaPaint = new Paint();
                    mediaPaint.setFilterBitmap(true);
                    canvas.drawBitmap(DataHolder.mMediaBitmap, PDFUtils.sPopupAnnot.mLeft, PDFUtils.sPopupAnnot.mTop, mediaPaint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawTagIndicator(Canvas canvas){

        // Compares the current page with the page number stored in index 4, so the bracket shows
        // only on that page.
        if(mTagRect != null && PDFGetCurrPage() == mTagRect[4]){
            float[] pos = new float[4];
            VPage vpage = m_layout.vGetPage(PDFGetCurrPage());
            pos[0] = vpage.GetVX(mTagRect[0]) - m_layout.vGetX();
            pos[1] = vpage.GetVY(mTagRect[3]) - m_layout.vGetY();
            // Stroke grows with zoom and never goes below 1.8, e.g. scale 0.5 gives 1.8 and scale
            // 2 gives 3.6.
            mTagPaint.setStrokeWidth(Math.max(1.8f*m_layout.vGetScale(), 1.8f));

            // Arm length a is a quarter of the page width and offset b a fortieth, both scaled. A
            // 600-wide page at scale 2 gives a = 300 and b = 30, so the corner sits 30 px left of
            // the tag.
            float a = (mDocument.GetPageWidth(PDFGetCurrPage()) / 4f) * m_layout.vGetScale();
            float b = (mDocument.GetPageWidth(PDFGetCurrPage()) / 40f) * m_layout.vGetScale();

            //Draw horizontal, then vertical front line
            canvas.drawLine(pos[0] - b, pos[1], pos[0] + a, pos[1], mTagPaint);
            canvas.drawLine(pos[0] - b, pos[1], pos[0] - b, pos[1] + a, mTagPaint);
        }
    }
}
