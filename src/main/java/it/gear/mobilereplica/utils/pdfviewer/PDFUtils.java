/*
 * Places Android ImageView overlays over a PDF page drawn by a PDFLayout, both for slide
 * annotations (animated frame sequences) and for popup images sized by page percentages. Page
 * coordinates become view coordinates through VPage.GetVX/GetVY minus the layout's scroll offsets
 * vGetX/vGetY, and this conversion is redone on each repositioning call. All state is static and
 * shared: mOverlayViews with mSlideAnnotInfos for slides, sPopupAnnot for the single popup, and
 * mPopupView with mPopupInfo for multiple popups, which are paired only by view tag equal to
 * pName. mPopupView must already exist before popups are added.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class PDFUtils {

    /**
     * Holds the single popup being prepared; parsePopupAnnot replaces it with a new instance on
     * every call and prepareFloatingPopup reads it straight after.
     */
    public static PopupAnnotInfo sPopupAnnot;

    //region multiple Popup
    public static ArrayList<PopupAnnotInfo> mPopupInfo;
    /**
     * Annotation index of the overlay a fling acts on; handleOverlayViewFling matches it against
     * overlay view tags and SlideAnnotInfo.mAnnotIndex.
     */
    static int mTouchedAnnotIndex;
    /**
     * Views currently shown for multiple popups; each view's tag is the pName of an entry in
     * mPopupInfo. prepareFloatingMultiplePopup adds here without a null check, so the list must be
     * created first.
     */
    public static ArrayList<ImageView> mPopupView;


    /**
     * Animation state of one slide overlay: frame i of mSlideAnimation stands for the number
     * mSlideStartIndex + i, and that number is appended to mResourceName to build the frame's file
     * name.
     */
    static class SlideAnnotInfo {
        int mAnnotIndex;
        int mSlideDuration;
        int mSlideEndIndex;
        AnimationDrawable mSlideAnimation;
        String mResourceName;
        int mSlideStartIndex;
    }

    //endregion
    static   List<ImageView> mOverlayViews;
    /**
     * Slide overlay animations currently running; resetOverlayViews stops and clears them, and
     * handleOverlayViewFling searches them by annotation index.
     */
    static   List<SlideAnnotInfo> mSlideAnnotInfos;
    static   int mSlidePageNo;
    /**
     * Delay in milliseconds before resetOverlayViews removes overlay views; it is 0 unless slide
     * infos existed, and then 10.
     */
    static   int mAnnotSlideDelay;
    /**
     * Position data for a popup: m*Percent fields serve the single popup, while pTop, pBottom,
     * pLeft and pRight are percentages of the page size for multiple popups. The vertical ones
     * count from the page top and are flipped with 100 - value. mAlpha is on a 0 to 255 scale.
     */
    public static class PopupAnnotInfo {
        int mPageNo;
        float mTopPercent;
        float mLeftPercent;
        float mWidthPercent;
        float mTop;
        float mLeft;
        float pTop;
        float pBottom;
        float pLeft;
        float pRight;
        Bitmap pBitmap;
        String pName;
        int mStyle;
        int mAlpha;
        boolean isFull,isShown;

        PopupAnnotInfo() {}
    }


    //region multiple Popup
    /**
     * Find the annotation in the document page whose popup subject matches the given one
     *
     * @param page Document page
     * @param title      The popup subject of the annotation
     * @return Annotation specified
     */
    static Page.Annotation getAnnotationBySubject(Page page, String title) {
        Page.Annotation annot;

        try {
            // Page objects are loaded before the annotation count and lookups are read.
            page.ObjsStart();
            for (int i = 0; i < page.GetAnnotCount(); i++) {
                annot = page.GetAnnot(i);
                // The first exact, case-sensitive match wins; annotations without a subject are
                // skipped, and null comes back when nothing matches or an exception is caught. The
                // page is not closed here.
                if (annot.GetPopupSubject() != null && annot.GetPopupSubject().equals(title))
                    return annot;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Collects, in page order, the annotations whose URI contains "slide" in any letter case.
     * Gives an empty list when none match, and null only if an exception is caught.
     */
    static List<Page.Annotation> getSlideAnnotations(Page page) {

        Page.Annotation annot;
        List<Page.Annotation> slideAnnots;
        String uri;

        try {
            page.ObjsStart();

            slideAnnots = new ArrayList<>();
            for (int i = 0; i < page.GetAnnotCount(); i++) {
                annot = page.GetAnnot(i);
                uri = annot.GetURI();

                // For example, a URI containing "Slide" or "SLIDE" matches because the URI is
                // lowercased before the check.
                if (uri != null && uri.toLowerCase().contains("slide"))
                    slideAnnots.add(annot);
            }
            return slideAnnots;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps the text after the last '/' and splits it on '&': "a/b/name&3&10" gives ["name", "3",
     * "10"]. With no '/', lastIndexOf gives -1, so the whole string is split. Null or empty input
     * gives null, and the returned list is fixed-size.
     */
    static List<String> parseSlideAnnotLink(String uri) {

        List<String> annotProperties;
        String theUri;

        try {
            if (StringUtils.isNotEmpty(uri)) {

                theUri = uri.substring(uri.lastIndexOf("/") + 1);
                annotProperties = Arrays.asList(theUri.split("&"));
                return annotProperties;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches views whose tag is an Integer annotation index; a non-Integer tag makes the cast
     * throw, and nothing here catches that.
     */
    static ImageView getOverlayView(int annotIndex) {

        if (mOverlayViews != null)
            for (ImageView view : mOverlayViews) {
                if (view.getTag() != null && (int) view.getTag() == annotIndex)
                    return view;
            }
        return null;
    }

    /**
     * Hit test in the parent's coordinates with inclusive edges; when overlays overlap, the first
     * one in list order is returned.
     */
    static ImageView getTouchedOverlayView(float x, float y) {
        if (mOverlayViews != null) {
            for (ImageView iv : mOverlayViews) {
                if ((x >= iv.getX() && x <= iv.getX() + iv.getWidth())
                            &&
                        (y >= iv.getY() && y <= iv.getY() + iv.getHeight())) {
                    return iv;
                }
            }
        }
        return null;
    }

    /**
     * Stops every slide animation and empties the info list, then removes the overlay views from
     * the layout in a later message 10 ms on. Views are removed only when there were slide infos
     * to stop. new Handler() binds to the calling thread's Looper, so this must run on a thread
     * that has one.
     */
    static void resetOverlayViews(RelativeLayout mMainLayout) {
        try {
            mAnnotSlideDelay = 0;
            if (mSlideAnnotInfos != null && mSlideAnnotInfos.size() > 0) {
                for (SlideAnnotInfo info : mSlideAnnotInfos)
                    info.mSlideAnimation.stop();
                // Calling removeAll with the list itself empties it.
                mSlideAnnotInfos.removeAll(mSlideAnnotInfos);

                mAnnotSlideDelay = 10;
                // Removal of the views and the clearing of mOverlayViews happen in this delayed
                // runnable, not in the current call.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mOverlayViews != null) {
                            for (ImageView view : mOverlayViews)
                                mMainLayout.removeView(view);
                            mOverlayViews.removeAll(mOverlayViews);
                        }
                    }
                }, mAnnotSlideDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens page index, reads each tagged overlay's annotation rectangle (the tag is the
     * annotation index on this page) and reapplies its layout params. Untagged views keep their
     * old params, and the page is always closed in finally.
     */
    static void repositionOverlayViews(PDFLayout mLayout, Document mDocument, int index) {

        Page apage = null;
        Page.Annotation annot;
        try {
            if (mOverlayViews != null) {

                apage = mDocument.GetPage(index);
                apage.ObjsStart();

                for (ImageView view : mOverlayViews) {
                    float rect[];
                    if (view.getTag() != null) {
                        annot = apage.GetAnnot((int) view.getTag());
                        rect = annot.GetRect();
                        setLayoutParams(mLayout, view, rect, index);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (apage != null)
                apage.Close();
        }
    }

    /**
     * Converts a page rectangle in place into view-space layout params, so the caller's array is
     * overwritten. The two y values swap because the page y axis grows upward, so rect[3] gives
     * the view top. rect[1] is saved first because it is overwritten before it is needed.
     */
    static void setLayoutParams(PDFLayout mLayout, ImageView view, float rect[], int pageno) {
        //Get the starting coordinates as top-left.
        float top = rect[1];

        VPage vpage = mLayout.vGetPage(pageno);

        //Calculate view x and y of rectangle
        rect[0] = vpage.GetVX(rect[0]) - mLayout.vGetX();
        // Example: if GetVY(rect[3]) is 120 and vGetY is 100, the view top, and later topMargin,
        // is 20.
        rect[1] = vpage.GetVY(rect[3]) - mLayout.vGetY();
        rect[2] = vpage.GetVX(rect[2]) - mLayout.vGetX();
        rect[3] = vpage.GetVY(top) - mLayout.vGetY();

        //Set Layout Parameters
        RelativeLayout.LayoutParams lparmas = new RelativeLayout.LayoutParams((int) (rect[2] - rect[0]), (int) (rect[3] - rect[1]));
        lparmas.leftMargin = (int) rect[0];
        lparmas.topMargin = (int) rect[1];

        //Set the right and bottom margin
        if (rect[2] > mLayout.vGetWidth())
            lparmas.rightMargin = (int) (mLayout.vGetWidth()-rect[2]);

        if(rect[3] > mLayout.vGetHeight())
            lparmas.bottomMargin = (int) (mLayout.vGetHeight()-rect[3]);

        view.setLayoutParams(lparmas);
    }


    /**
     * Steps the touched slide one frame forward or back, shows that frame in the AnimationDrawable
     * and also loads the matching image file from the app's PDF folder into the view. Only the
     * first matching info is handled, and any exception is only printed.
     */
    static void handleOverlayViewFling(Context context, boolean isFlingNext, String uniqueID) {

        try {
            ImageView view = getOverlayView(mTouchedAnnotIndex);

            if (view == null || mSlideAnnotInfos == null)
                return;

            for (SlideAnnotInfo info : mSlideAnnotInfos) {
                if (info.mAnnotIndex == mTouchedAnnotIndex && info.mSlideAnimation != null) {

                    // Example: start index 5 and current frame 2 give 7. With 4 frames going
                    // forward, 8 is kept, but from 8 the next number 9 reaches 5 + 4 and wraps to
                    // 5.
                    int currIndex = (info.mSlideStartIndex) + getCurrentFrameIndex(info.mSlideAnimation);
                    int nextIndex = 0;
                    if (isFlingNext) {
                        nextIndex = currIndex + 1;
                        // Forward wraps to mSlideStartIndex once the number passes the last
                        // frame.
                        if (nextIndex >= info.mSlideStartIndex + info.mSlideAnimation.getNumberOfFrames())
                            nextIndex = info.mSlideStartIndex;
                    } else {
                        nextIndex = currIndex - 1;
                        // Backward wraps to mSlideEndIndex when the number drops below
                        // mSlideStartIndex.
                        if (nextIndex < info.mSlideStartIndex)
                            nextIndex = info.mSlideEndIndex;
                    }
                    // selectDrawable takes a zero-based frame, so the start index is subtracted
                    // back out.
                    info.mSlideAnimation.selectDrawable(nextIndex - info.mSlideStartIndex);
                    view.setImageDrawable(Drawable.createFromPath(Common.checkFileExtension(PDFController.getInstance().getAppPdfFolderPath(context, uniqueID), info.mResourceName + nextIndex)));
                    view.invalidate();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region Multiple Popup
    static void parsePopupAnnot(Document mDocument,String uri,int curPage, PDFLayout mLayout) {

        // Parses the JSON after the first '=' in the URI. Example: top "20%", left "10%", width
        // "30%" and alpha 0.5 give mTopPercent 80, mLeftPercent 10, mWidthPercent 30 and mAlpha
        // 128 (127.5 rounded). A missing alpha gives NaN, which Math.round turns into 0.
        try {
            sPopupAnnot = new PopupAnnotInfo();
            sPopupAnnot.mPageNo = curPage;

            String annotProperties = StringUtils.substringAfter(uri, "=");
            JSONObject jsonObject = new JSONObject(annotProperties);
            sPopupAnnot.mStyle = jsonObject.optInt("style");
            sPopupAnnot.mAlpha = (int) Math.round((double) jsonObject.optDouble("alpha") * 255d);

            // Top is flipped with 100 - value to count from the page bottom, as page y does. A
            // missing top yields 100.
            sPopupAnnot.mTopPercent = 100 - (StringUtils.isEmpty(jsonObject.optString("top")) ? 0 : Float.valueOf(StringUtils.substringBefore(jsonObject.optString("top"), "%")));
            sPopupAnnot.mLeftPercent = StringUtils.isEmpty(jsonObject.optString("left"))?0:Float.valueOf(StringUtils.substringBefore(jsonObject.optString("left"), "%"));
            sPopupAnnot.mWidthPercent = StringUtils.isEmpty(jsonObject.optString("width"))?0:Float.valueOf(StringUtils.substringBefore(jsonObject.optString("width"), "%"));

            // DataHolder.mMediaBitmap must already be set; otherwise the exception is caught in
            // prepareFloatingPopup and printed.
            prepareFloatingPopup(mDocument, mLayout);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Converts sPopupAnnot's percentages into view coordinates and scales the shared media bitmap.
     * The width is the page width times the width percent times the layout scale, and the height
     * keeps the bitmap's aspect ratio. Example: page width 600, 30% and scale 2 give 360, and a
     * 200x100 bitmap then gets height 180. The scaled bitmap replaces DataHolder.mMediaBitmap.
     */
    private static void prepareFloatingPopup(Document mDocument,PDFLayout mLayout) {
        try {
            // Apply Location and Size
            VPage vpage = mLayout.vGetPage(sPopupAnnot.mPageNo);
            float mAnnotPageHeight = mDocument.GetPageHeight(sPopupAnnot.mPageNo);
            float mAnnotPageWidth = mDocument.GetPageWidth(sPopupAnnot.mPageNo);

            sPopupAnnot.mTop = vpage.GetVY((float) (mAnnotPageHeight * sPopupAnnot.mTopPercent / 100)) - mLayout.vGetY();
            sPopupAnnot.mLeft = vpage.GetVX((float) (mAnnotPageWidth * sPopupAnnot.mLeftPercent / 100)) - mLayout.vGetX();

            // Height and Width
            int popupWidth = DataHolder.mMediaBitmap.getWidth();
            int popupHeight = DataHolder.mMediaBitmap.getHeight();
            float initWidth = (float) (mAnnotPageWidth * sPopupAnnot.mWidthPercent * mLayout.vGetScale() / 100);
            float initHeight = popupHeight * initWidth / popupWidth;

            DataHolder.mMediaBitmap = Common.scaleBitmap(DataHolder.mMediaBitmap, initWidth, initHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds one popup ImageView to mMainLayout and records it in mPopupView, but only when pInfo
     * and its pName are non-null. The view is tagged with pName, placed only by top and left
     * margins, and sized from the four page percentages. The view removes itself and its list
     * entries when touched or clicked.
     */
    public static void prepareFloatingMultiplePopup(final Context context, Document mDocument,  final RelativeLayout mMainLayout, PDFLayout mLayout, final PopupAnnotInfo  pInfo ) {


        if(pInfo !=null && pInfo.pName!= null) {
            try {

                final ImageView imgView = new ImageView(context);


                // Flips top and bottom percentages to count from the page bottom, matching page y.
                float mTop = 100 - pInfo.pTop;
                float mBottom = 100 - pInfo.pBottom;

                // Apply Location and Size
                VPage vpage = mLayout.vGetPage(pInfo.mPageNo);

                float mAnnotPageHeight = mDocument.GetPageHeight(pInfo.mPageNo);
                float mAnnotPageWidth = mDocument.GetPageWidth(pInfo.mPageNo);

                float pTop = vpage.GetVY((float) (mAnnotPageHeight * mTop / 100)) - mLayout.vGetY();
                float pLeft = vpage.GetVX((float) (mAnnotPageWidth * pInfo.pLeft / 100)) - mLayout.vGetX();

                float pBottom = vpage.GetVY((float) (mAnnotPageHeight * mBottom / 100)) - mLayout.vGetY();

                float pRight = vpage.GetVX((float) (mAnnotPageWidth * pInfo.pRight / 100)) - mLayout.vGetX();


                // Height and Width
                int popupWidth = Math.round(pRight - pLeft);
                int popupHeight =Math.round(pBottom - pTop);



                // Use Relative Layout on parent layout, just like parent view linear layour uses linear layout params
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(popupWidth,popupHeight);

                imgView.setImageBitmap(pInfo.pBitmap);

                imgView.setTag(pInfo.pName);


                 // On ACTION_DOWN, removes the view from the layout and the first list entries
                 // whose tag equals it. Returning false lets the view's own touch handling
                 // continue; if the click listener then also runs, its search finds nothing left
                 // to remove.
                 View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                     public boolean onTouch(View v, MotionEvent event) {
                         if (event.getAction() == MotionEvent.ACTION_DOWN) {

                             mMainLayout.removeView(v);
                             Iterator<ImageView> iterator = mPopupView.iterator();
                             while (iterator.hasNext()) {
                                 ImageView imgV = iterator.next();
                                 // Only the first entry with an equal tag is removed, so duplicate
                                 // names leave later entries behind.
                                 if( v.getTag().equals(imgV.getTag())) {
                                     iterator.remove();
                                     break;
                                 }
                             }
                             Iterator<PopupAnnotInfo> it = mPopupInfo.iterator();
                             while (it.hasNext()) {
                                 PopupAnnotInfo pAnnot = it.next();
                                 if( v.getTag().equals(pAnnot.pName)) {
                                     it.remove();
                                     break;
                                 }
                             }
                         }
                         return false;
                     }
                 };

                imgView.setOnTouchListener(onTouchListener);

                // Repeats the touch listener's removal, so a popup closed by click alone is also
                // dropped from both lists.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mMainLayout.removeView(v);
                        Iterator<ImageView> iterator = mPopupView.iterator();
                        while (iterator.hasNext()) {
                            ImageView imgV = iterator.next();
                            if( v.getTag().equals(imgV.getTag())) {
                                iterator.remove();
                                break;
                            }
                        }
                        Iterator<PopupAnnotInfo> it = mPopupInfo.iterator();
                        while (it.hasNext()) {
                            PopupAnnotInfo pAnnot = it.next();
                            if( v.getTag().equals(pAnnot.pName)) {
                                it.remove();
                                break;
                            }
                        }


                    }
                };
                imgView.setOnClickListener(onClickListener);


                params.topMargin = (int) pTop;
                params.leftMargin = (int) pLeft;

                // Only the top and left margins are set; width and height come from the popup
                // rectangle computed above.
                mMainLayout.addView(imgView, params);
                mPopupView.add(imgView);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reapplies top and left margins to every popup view whose tag matches a PopupAnnotInfo,
     * recomputed from its stored percentages against the current page position. Width and height
     * stay as set at creation. Tags are matched to pName by reference (==), which holds because
     * each view's tag is set from that pName.
     */
    public static void moveUpdatePopup( Document mDocument, PDFLayout mLayout) {
        if((mPopupInfo != null && mPopupInfo.size() > 0) || (mPopupView != null && mPopupView.size() > 0 )) {
            Log.d("MR POPUP", "mPopup is not empty");
            Log.d("MR POPUP", String.format("mPopupView %s",Integer.toString(mPopupView.size())));
            for(int i = 0 ; i < mPopupView.size(); i++) {
                Log.d("MR POPUP", String.format("mPopupView pName %s",mPopupView.get(i).getTag()));
                for(int j = 0 ; j < mPopupInfo.size(); j++) {
                    Log.d("MR POPUP", String.format("PopupInfo pName %s",mPopupInfo.get(0).pName));
                    if(mPopupInfo.get(j).pName == mPopupView.get(i).getTag()) {
                        Log.d("MR POPUP", String.format("mPopupView draw %s",Integer.toString(i)));

                        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) mPopupView.get(i).getLayoutParams();

                        // Same flip and conversion as in prepareFloatingMultiplePopup, so a popup
                        // follows its page spot after scrolling or zooming.
                        float mTop = 100 - mPopupInfo.get(j).pTop;
                        VPage poppupVpage = mLayout.vGetPage(mPopupInfo.get(j).mPageNo);
                        float mAnnotPageHeight = mDocument.GetPageHeight(mPopupInfo.get(j).mPageNo);
                        float mAnnotPageWidth = mDocument.GetPageWidth(mPopupInfo.get(j).mPageNo);
                        float topNew = poppupVpage.GetVY((float) (mAnnotPageHeight * mTop / 100)) - mLayout.vGetY();
                        float leftNew = poppupVpage.GetVX((float) (mAnnotPageWidth * mPopupInfo.get(j).pLeft/ 100)) - mLayout.vGetX();

                        lparams.topMargin = (int) topNew;
                        lparams.leftMargin = (int) leftNew;
                        Log.d("MR POPUP", String.format("mPopupView width %s",Integer.toString(lparams.width)));
                        Log.d("MR POPUP", String.format("mPopupView height %s",Integer.toString(lparams.height)));
                        mPopupView.get(i).setLayoutParams(lparams);
                    }
                }
            }
        }
    }

    //endregion

    private static int getCurrentFrameIndex(AnimationDrawable frameAnimation) {
        // Finds the current frame by identity among the animation's frames; -1 means it was not
        // found or an exception was caught.
        try {
            Drawable currentFrame = frameAnimation.getCurrent();
            for (int i = 0; i < frameAnimation.getNumberOfFrames(); i++) {
                if (frameAnimation.getFrame(i) == currentFrame)
                    return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean sFilterQRCollection = false;
    public static boolean sJumpOpenQRValidation = false;

    /**
     * Hides each popup view (GONE) and empties both lists from the front; the views stay children
     * of their layout, only invisible.
     */
    public static void removeAllPopupsAndList(RelativeLayout mMainLayout) {

        if(PDFUtils.mPopupView !=null && PDFUtils.mPopupView.size() >0)
        while(PDFUtils.mPopupView.size() >0) {
            if( PDFUtils.mPopupView !=null &&  PDFUtils.mPopupView.size() >0){
                if( PDFUtils.mPopupView.get(0)!=null)
                    PDFUtils.mPopupView.get(0).setVisibility(View.GONE);
                PDFUtils.mPopupView.remove(0);
            }
        }
        if(PDFUtils.mPopupInfo !=null && PDFUtils.mPopupInfo.size() >0)
        while(PDFUtils.mPopupInfo.size() >0) {
            if( PDFUtils.mPopupInfo !=null &&  PDFUtils.mPopupInfo.size() >0 && PDFUtils.mPopupInfo.get(0)!=null)
                PDFUtils.mPopupInfo.remove(0);
        }
    }
    /**
     * Detaches every popup view from mMainLayout but leaves both lists unchanged, so
     * moveUpdatePopup still updates the detached views.
     */
    public static void removeAllPopupsFromLayout(RelativeLayout mMainLayout) {
        if(PDFUtils.mPopupView !=null && PDFUtils.mPopupView.size() >0)
            for(int i = 0 ; i < PDFUtils.mPopupView.size(); i++) {
                if( PDFUtils.mPopupView !=null &&  PDFUtils.mPopupView.size() >0)
                    mMainLayout.removeView(PDFUtils.mPopupView.get(i));
            }


    }
}
