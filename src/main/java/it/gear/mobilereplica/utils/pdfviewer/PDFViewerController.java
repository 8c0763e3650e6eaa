/*
 * Turns touches, taps, long presses, flings and double taps on an MRPDFLayoutView into reader
 * actions: page jumps, zoom, text selection and markup, annotation removal, text-to-speech,
 * bookmarks, notes, video attachments and printing. Taps on link annotations are dispatched by URI
 * scheme. Media and popup payloads are loaded off the UI thread by LoadMediaTask, which then opens
 * a player, opens a photo viewer or adds a floating popup to the main layout. Much of the state is
 * shared through static fields of PDFUtils, DataHolder, ReaderHandler and Global, which the
 * callbacks here read and update. initFloatingActionButtons must run before the page, zoom and
 * long-press callbacks, because they use the main layout and action menu it stores.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.vr.cardboard.ThreadUtils;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AttachmentsController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MRNoteActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.PhotoViewerActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.mobile.activities.videoplayer.MediaRecorder;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public on* methods and validateGestureDetector are the entry points fed by the viewer. The
 * private helpers and the two inner classes do the work, sharing the fields below.
 */
public class PDFViewerController {

    /**
     * Set when a long press lands on an annotation of type 9. It decides which item the
     * action-mode menu offers and how onDestroyActionMode cleans up, which then resets it to
     * false.
     */
    private boolean annotClicked = false;
    private Context mContext;
    private GestureDetector mGestureDetector = null;
    /**
     * Non-null only while the contextual action mode started from a long press is open.
     * onLongPress ignores new presses while it is set, and onPageChanged finishes it.
     */
    private ActionMode mActionMode;
    private boolean searching = false;
    private RelativeLayout mSearchActionsHolder;
    private Toolbar mToolbar;
    private String mSelectedText;
    private MRPDFLayoutView mLayoutView;
    private String mFileName;
    /**
     * Copied into the layout's lock at the start of every touch in validateGestureDetector. It is
     * true while an annotation is selected and for 50 ms after an overlay fling.
     */
    private boolean mLockMove = false;
    /**
     * Set after an annotation is removed or a selection is marked up, so that onClose saves the
     * document once.
     */
    private boolean needToSave = false;
    /**
     * True for issues that have sample pages. It disables annotation taps and shows a
     * blocked-feature dialog instead of running bookmarks or notes.
     */
    private boolean blockAllFeatures = false;
    /**
     * False from the start of a smart zoom until its delayed runnable runs. Meanwhile
     * onPageChanged does not exit smart zoom, so a page change caused by the zoom itself does not
     * cancel it.
     */
    private boolean mSmartZoomFinished = true;
    private RelativeLayout mMainLayout;
    private FloatingActionsMenu mActionMenu;
    /**
     * One-shot flag set through the FAB reader listener. The next long press is swallowed and the
     * flag is cleared.
     */
    private boolean mIgnoreLongPressEvent = false;
    /**
     * Set to true when a touch dismisses the media bitmap in validateGestureDetector; nothing in
     * this class clears it.
     */
    public boolean ignoreSingleTap;
    /**
     * Recomputed on each touch. It is true only when the touch started inside an overlay image
     * view, and it drives onDown, onFling and onDoubleTapEvent.
     */
    private boolean mOverlayViewTouchDetected = false;
    /**
     * Lets onDestroyActionMode tell a back press apart from the other ways the action mode can
     * close.
     */
    private boolean mBackWasPressedInActionMode = false;
    /**
     * These three fields remember the last image placed over an annotation by an img: link,
     * together with its page and subject. checkAnnotToAnnot can then reapply it after overlays are
     * reset on a re-render of the same page.
     */
    private int mAnnotToAnnotPage;
    private String mAnnotToAnnotImage;
    private String mAnnotToAnnotSubject;
    /**
     * Set by the video: branch for one second, so repeated taps in that window start no second
     * video or popup load.
     */
    private boolean mLoading = false;


    /**
     * The layout must already be attached to a context, and DataHolder.mIssueToView must be set.
     * Both are dereferenced here before any other call.
     */
    public PDFViewerController(MRPDFLayoutView layout, String fileName) {
        mFileName = fileName;
        mLayoutView = layout;
        // Replaces the shared overlay and slide lists, so views and animations left from a
        // previous document are not found by the hit tests or stop calls.
        PDFUtils.mOverlayViews = new ArrayList<>();
        PDFUtils.mSlideAnnotInfos = new ArrayList<>();
        blockAllFeatures = DataHolder.mIssueToView.getSamplePages() > 0;
        mContext = mLayoutView.getContext();
        // Every touch reaches PDFGestureDetector through validateGestureDetector.
        mGestureDetector = new GestureDetector(mContext, new PDFGestureDetector());
    }

    public void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    public void setSelectedText(String text) {
        mSelectedText = text;
    }

    public boolean isSearching() {
        return searching;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public RelativeLayout getSearchActionsHolder() {
        return mSearchActionsHolder;
    }

    public void setSearchActionsHolder(RelativeLayout searchActionsHolder) {
        this.mSearchActionsHolder = searchActionsHolder;
    }

    /**
     * When the action mode is later destroyed, this flag makes onDestroyActionMode skip the
     * clipboard copy and markup. onDestroyActionMode clears it again.
     */
    public void onBackPressed() {
        // Indicates that back button was pressed in Action Mode
        mBackWasPressedInActionMode = mActionMode != null;
    }

    /**
     * Returns true only when a URI link or a rich-media annotation was handled. A jump to a
     * destination page, a blocked or disabled feature, or any other annotation type returns false.
     * DataHolder.annotTapped is set in every case.
     */
    public boolean onAnnotTapped(Page.Annotation page, int whichPage) {
        DataHolder.annotTapped = true;
        if (page != null && mContext.getResources().getBoolean(R.bool.enable_pdf_annotations) && !blockAllFeatures) {
            // A destination of zero or more is a page index to jump to directly; other values fall
            // through to the URI and media checks.
            int dest = page.GetDest();
            if (dest > -1) {
                mLayoutView.PDFGotoPage(dest);
            } else if (page.GetURI() != null) {
                // On direct-to-TV devices the link is not opened, but the tap is still reported as
                // handled.
                if (!Common.isDirectToTV(mContext)) {
                    // popup: links are opened without the 100 ms vibration that other links get.
                    if (page.GetURI() != null && !page.GetURI().toLowerCase().startsWith("popup")) {
                        vibrate(100);
                    }
                    // The reserved flag passed on is true when the issue is not shareable. It
                    // reaches the photo viewer as the "Reserved" extra.
                    handleAnnotLink(page, mFileName, !DataHolder.mIssueToView.isShare(), whichPage);
                    mLayoutView.PDFEndAnnot();
                }
                return true;
            } else if (page.GetType() == 26 || page.GetType() == 21) {
                handleAnnotRichMedia(page, PDFController.getInstance().getDocumentMediaPath(mContext, mFileName), mFileName);
                mLayoutView.PDFEndAnnot();
                return true;
            }
        }
        return false;
    }

    /**
     * Called on each page change. It clears per-page UI state in this order so that nothing from
     * the old page stays over the new one.
     */
    public void onPageChanged() {
        // reset the overlayviews and bring them to front
        PDFUtils.resetOverlayViews(mMainLayout);
        // finish action mode if active
        if (mActionMode != null)
            mActionMode.finish();
        // exit smart zoom mode
        if (mSmartZoomFinished) {
            // Skipped while a smart zoom is still settling, because that zoom can itself move the
            // page.
            exitSmartZoomMode();
        }
        // Speech is stopped before toggleTextToSpeechMode, so the toggle sees the inactive state
        // and restores the normal action menu.
        ReaderHandler.stopTextToSpeech(null);
        // if text to speech mode is activated
        toggleTextToSpeechMode();
        // Drops the popup annotation state of the old page before its views and list entries are
        // removed.
        PDFUtils.sPopupAnnot = null;
        // removing all the popups view and list content
        PDFUtils.removeAllPopupsAndList(mMainLayout);
    }

    /**
     * The popup check runs on every rendered page. The slide and overlay work runs only for the
     * page recorded in PDFUtils.mSlidePageNo.
     */
    public void onPageRendered(final int pageno) {
        try {
            if ((PDFUtils.mPopupView == null || PDFUtils.mPopupView.size() == 0) && (PDFUtils.mPopupInfo != null && PDFUtils.mPopupInfo.size() > 0 && PDFUtils.mPopupInfo.get(0) != null && PDFUtils.mPopupInfo.get(0).mPageNo == pageno))
                showPopup();
            if (pageno != PDFUtils.mSlidePageNo)
                return;
            PDFUtils.resetOverlayViews(mMainLayout);
            // The work is delayed by PDFUtils.mAnnotSlideDelay and then posted on the calling
            // thread's looper, so this must be called from the UI thread. The overlays it adds are
            // followed by bringToFront calls so that the toolbar, FABs, search bar, thumbnails and
            // the page container stay above them.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkSlideAnnotation(pageno);
                    checkAnnotToAnnot();
                    if (mToolbar != null)
                        mToolbar.bringToFront();
                    FABController.bringToFront(mContext, mMainLayout);
                    if (mSearchActionsHolder != null)
                        mSearchActionsHolder.bringToFront();
                    Callbacks.bringThumbViewToFront();
                    ((RelativeLayout) mLayoutView.getParent()).bringToFront();
                }
            }, PDFUtils.mAnnotSlideDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a configuration change, overlays are recreated on the next render and all popups are
     * dropped, because their positions were computed for the old layout.
     */
    public void onConfigChanged() {
        PDFUtils.resetOverlayViews(mMainLayout);
        PDFUtils.removeAllPopupsFromLayout(mMainLayout);
    }

    public void showPopup() {
        if ((PDFUtils.mPopupInfo != null && PDFUtils.mPopupInfo.size() > 0) || (PDFUtils.mPopupView != null && PDFUtils.mPopupView.size() > 0)) {
            for (int i = 0; i < PDFUtils.mPopupInfo.size(); i++) {
                if (PDFUtils.mPopupInfo.get(i).isShown) {
                    if (!PDFUtils.mPopupInfo.get(i).isFull)
                        continue;
                }
            }
        }
    }

    /**
     * Overlay views are cleared while zooming because they are placed for the current scale.
     */
    public void onZoomStart() {
        PDFUtils.resetOverlayViews(mMainLayout);
    }

    /**
     * Fades the FABs and the search bar as the page is zoomed in. At or above the threshold
     * (minimum scale plus the pdf_zoom_step resource) alpha is 0.57, at minimum scale it is 1, and
     * in between it is threshold / scale × 0.57. For example, with a minimum of 1.0 and a step of
     * 0.5 the threshold is 1.5, and a scale of 1.2 gives 1.25 × 0.57 ≈ 0.71.
     */
    public void onZoomEnd() {
        try {
            TypedValue mStepValue = new TypedValue();
            mContext.getResources().getValue(R.dimen.pdf_zoom_step, mStepValue, true);
            float alphaThresold = mLayoutView.PDFGetMinScale() + mStepValue.getFloat();
            ReaderHandler.reAdjustAfterZoom(mLayoutView.getPDFLayout(), getCurrentPage(), 3);
            // Back at minimum scale, smart zoom is left and onPageRendered runs again, so slide
            // overlays come back for the current page.
            if (mLayoutView.PDFGetScale() == mLayoutView.PDFGetMinScale()) {
                exitSmartZoomMode();
                mLayoutView.getPDFLayout().vMoveEnd();
                onPageRendered(getCurrentPage());
            }
            if (mLayoutView.PDFGetScale() >= alphaThresold) {
                FABController.updateAlpha(mContext, mMainLayout, 0.57f);
                if (searching && mSearchActionsHolder != null)
                    mSearchActionsHolder.setAlpha(0.57f);
            } else if (mLayoutView.PDFGetScale() <= mLayoutView.PDFGetMinScale()) {
                FABController.updateAlpha(mContext, mMainLayout, 1);
                if (searching && mSearchActionsHolder != null)
                    mSearchActionsHolder.setAlpha(1);
            } else {
                float alpha = alphaThresold / mLayoutView.PDFGetScale();
                FABController.updateAlpha(mContext, mMainLayout, alpha * 0.57f);
                if (searching && mSearchActionsHolder != null)
                    mSearchActionsHolder.setAlpha(alpha * 0.57f);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Clears overlays, zooms by column when support_column_based_zoom is set and by fixed steps
     * otherwise, then updates the FAB fade and ends the zoom on the layout. The tap is always
     * reported as consumed.
     */
    public boolean onDoubleTapped(PDFLayout layout, float x, float y) {
        onZoomStart();
        if (mContext.getResources().getBoolean(R.bool.support_column_based_zoom))
            handleSmartZoom(layout, x, y);
        else
            handleNormalZoom(layout, x, y);

        onZoomEnd();
        layout.vZoomEnd();
        return true;
    }

    /**
     * Saves only when an edit was made and the view allows saving. The flag is cleared either way,
     * so a second close does not try again.
     */
    public void onClose() {
        if (needToSave) {
            if (mLayoutView != null && mLayoutView.PDFCanSave())
                mLayoutView.PDFGetDoc().Save();
            needToSave = false;
        }
        exitSmartZoomMode();
    }

    /**
     * Zero-based page index, or 0 when no view is attached. Bookmarks, notes and attachments add 1
     * to it.
     */
    public int getCurrentPage() {
        if (mLayoutView == null)
            return 0;

        return mLayoutView.PDFGetCurrPage();
    }

    /**
     * Runs for every touch before gesture detection. It applies the move lock, dismisses a shown
     * media bitmap, and records whether the touch hit an overlay so the detector callbacks can act
     * on it.
     */
    public boolean validateGestureDetector(MotionEvent event) {
        mLayoutView.setLock(mLockMove);
        // remove and recycle media image view if any
        if (DataHolder.mMediaBitmap != null) {
            // A shown media bitmap is freed on the next touch. The tap that dismissed it is
            // flagged through ignoreSingleTap.
            PDFUtils.sPopupAnnot = null;
            DataHolder.mMediaBitmap.recycle();
            DataHolder.mMediaBitmap = null;
            mLayoutView.invalidate();
            ignoreSingleTap = true;
        }
        // check whether the touch is over an overlay view and perform action
        mOverlayViewTouchDetected = false;
        // The candidate view is checked again against its own x, y, width and height before the
        // touch counts as an overlay hit.
        ImageView v = PDFUtils.getTouchedOverlayView(event.getX(), event.getY());
        if (v != null) {
            if (event.getX() >= v.getX() && event.getX() <= v.getX() + v.getWidth()) {
                if (event.getY() >= v.getY() && event.getY() <= v.getY() + v.getHeight()) {
                    mOverlayViewTouchDetected = true;
                    // The tag is the annotation's index in the page, set as an Integer in
                    // createOverlayView. Touching a slide overlay stops its animation.
                    PDFUtils.mTouchedAnnotIndex = (int) v.getTag();
                    stopSlideAnimation((int) v.getTag());
                }
            }
            // Both branches pass the event to the gesture detector; only the overlay bookkeeping
            // differs.
            return mGestureDetector.onTouchEvent(event);
        } else
            return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Must be given the reader's main RelativeLayout before the page and zoom callbacks run. The
     * reader_fab_menu_support resource selects between menu ids and standalone FAB ids. Each
     * button and its label share one handler, and each click ends with an update of the action
     * menu in mode 2.
     */
    public void initFloatingActionButtons(View view) {
        mMainLayout = (RelativeLayout) view;
        // finding floating action menu
        mActionMenu = (FloatingActionsMenu) mMainLayout.findViewById(R.id.floating_btn_actions);
        // setting the reader listener
        FABController.setsReaderListener(new FABController.ReaderListener() {
            // Lets FABController read the current page and suppress the next long press without
            // holding a reference to this controller.
            @Override
            public int getReaderCurrentPage() {
                return getCurrentPage();
            }

            @Override
            public void ignoreLongPressEvent() {
                mIgnoreLongPressEvent = true;
            }
        });
        // initializing FabController
        FABController.initFab(mContext, mMainLayout, mFileName);
        final FloatingActionButton actionBookmark = (FloatingActionButton) mMainLayout.findViewById(mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_bookmarks : R.id.bookmarks_fab);
        actionBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a showcase is active the action is skipped, but the menu is still updated
                // so it collapses as usual.
                if (!Callbacks.isShowCaseActive())
                    handleBookmarkAction();
                FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
            }
        });
        (mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? actionBookmark.getLabelView() : mMainLayout.findViewById(R.id.bookmarks_fab_label)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Callbacks.isShowCaseActive())
                    handleBookmarkAction();
                FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
            }
        });
        final FloatingActionButton actionNote = (FloatingActionButton) mMainLayout.findViewById(mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_note : R.id.note_fab);
        actionNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is stored against the one-based page number.
                if (!Callbacks.isShowCaseActive())
                    handleNoteAction(getCurrentPage() + 1);
                FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
            }
        });
        (mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? actionNote.getLabelView() : mMainLayout.findViewById(R.id.note_fab_label)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Callbacks.isShowCaseActive())
                    handleNoteAction(getCurrentPage() + 1);
                FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
            }
        });
        // The video buttons are wired only when enable_page_video_attachment is set and the device
        // is reported as industrial. Otherwise their views are not looked up at all.
        if (mContext.getResources().getBoolean(R.bool.enable_page_video_attachment) && DeviceStatController.isIndustrialDevice(mContext)) {
            //video pdf FAB buttons
            final FloatingActionButton actionAddVideo = (FloatingActionButton) mMainLayout.findViewById(mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_add_video : R.id.add_video_fab);
            actionAddVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recording (mode 0) starts only if the permission check passes; otherwise the
                    // click just updates the menu.
                    checkCameraPermission();
                    FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
                }
            });
            (mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? actionAddVideo.getLabelView() : mMainLayout.findViewById(R.id.add_video_fab_label)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkCameraPermission();
                    FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
                }
            });
            final FloatingActionButton actionPlayVideo = (FloatingActionButton) mMainLayout.findViewById(mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_play_video : R.id.play_video_fab);
            actionPlayVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mode 1 is used for playing the recorded page video; mode 0 comes only from
                    // checkCameraPermission.
                    startMediaRecorder(1);
                    FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
                }
            });
            (mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? actionPlayVideo.getLabelView() : mMainLayout.findViewById(R.id.play_video_fab_label)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMediaRecorder(1);
                    FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
                }
            });
            final FloatingActionButton actionDeleteVideo = (FloatingActionButton) mMainLayout.findViewById(mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_delete_video : R.id.delete_video_fab);
            actionDeleteVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleDeleteVideo();
                    FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
                }
            });
            (mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? actionDeleteVideo.getLabelView() : mMainLayout.findViewById(R.id.delete_video_fab_label)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDeleteVideo();
                    FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
                }
            });
        }
    }

    /**
     * Callbacks.checkCameraPermission decides synchronously; a false result starts nothing here.
     */
    private void checkCameraPermission() {
        if (Callbacks.checkCameraPermission())
            startMediaRecorder(0);
    }

    /**
     * The output path is the document media folder plus the PDF name with ".pdf" removed, an
     * underscore, the zero-based page and ".mp4". For example, "issue.pdf" on page index 4 gives
     * "issue_4.mp4". The context must be a PDFViewerActivity, since it is cast to that type to
     * start the recorder for a result.
     */
    public void startMediaRecorder(int mode) {
        Intent videoOrRecord = new Intent(mContext, MediaRecorder.class);
        String videoFileName = PDFController.getInstance().getDocumentMediaPath(mContext, mFileName) + mFileName.replace(".pdf", "") + "_" + getCurrentPage() + ".mp4";
        videoOrRecord.putExtra("MEDIA_MODE", mode);
        videoOrRecord.putExtra("OUTPUT_FILE_NAME", videoFileName);
        ((PDFViewerActivity) mContext).startActivityForResult(videoOrRecord, MRConstants.MEDIA_RECORDER_ACTIVITY_REQUEST_CODE);
        // Menu mode 0 is applied once the recorder activity has been requested.
        updateActionMenu(0);
    }

    /**
     * After confirmation, deletes the page video and records the attachment change. The path is
     * built exactly as in startMediaRecorder, so the file removed is the one recorded for the
     * current page.
     */
    private void handleDeleteVideo() {
        new MobileReplicaDialog(mContext, mContext.getString(R.string.delete_video_message), mContext.getString(R.string.button_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videoFileName = PDFController.getInstance().getDocumentMediaPath(mContext, mFileName) + mFileName.replace(".pdf", "") + "_" + getCurrentPage() + ".mp4";
                File file = new File(videoFileName);
                // The delete result is not checked. The attachment entry is updated with -1 and
                // the one-based page even when no file existed.
                file.delete();
                AttachmentsController.addUpdateAttachmentVideo(mContext, mFileName, getCurrentPage() + 1, DataHolder.mIssueToView.getProdTitle(), DataHolder.mIssueToView.getIssueTitle(), DataHolder.mIssueToView.getProdCode(), -1, System.currentTimeMillis());
                FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
            }
        }, mContext.getString(R.string.button_cancel), null).show();
    }

    /**
     * The message resource contains a "£" placeholder that is replaced with the feature text
     * passed in.
     */
    public void showBlockedFeaturesMessage(String s) {
        new MobileReplicaDialog(mContext, mContext.getString(R.string.blocked_features_message).replace("£", s)).show();
    }

    public void updateActionMenu(int mode) {
        FABController.updateActionMenu(mContext, mMainLayout, mFileName, mode);
    }

    public boolean isActionMenuShown() {
        return FABController.isActionMenuShown(mContext, mMainLayout);
    }

    /**
     * Requires the VIBRATE permission; it is used as tap feedback for links and long presses.
     */
    private void vibrate(int milliseconds) {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * Dispatches a link annotation by its URI prefix, compared in lower case. The schemes handled
     * are http and https, mailto:, popup:, video:, gear:, img: and slide:; any other non-empty URI
     * is ignored. Exceptions from parsing or opening are caught and logged, so a malformed link
     * does nothing.
     */
    private void handleAnnotLink(Page.Annotation page, String fileName, boolean reserved, int whichPage) {
        if (page != null) {
            try {
                String uri = page.GetURI();
                if (StringUtils.isNotEmpty(uri)) {
                    if (uri.toLowerCase().startsWith("http")) {
                        // A link that yields a video id is opened through an embed URL with rel=0
                        // after the user confirms; other http links continue to the checks below.
                        final String id = Common.getYouTubeId(uri);
                        if (StringUtils.isNotEmpty(id)) {
                            final StringBuffer sYURL = new StringBuffer().append("https://www.youtube.com/embed/").append(id).append("?rel=0");
                            new MobileReplicaDialog(mContext, mContext.getString(R.string.open_link_youtube), mContext.getString(R.string.button_continue), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Common.goToYouTube(mContext, sYURL.toString());
                                }
                            }, mContext.getString(R.string.button_cancel), null).show();
                        } else if (uri.toLowerCase().contains("mr_cache=1")) {
                            // Links that carry mr_cache=1 open in the app's own web view rather
                            // than the external browser.
                            PDFController.getInstance().openWebView(mContext, uri);
                        } else if (!Common.isDirectToTV(mContext)) {
                            // The confirmation dialog and a toast with the URL are shown together.
                            showOpenLinkDialog(uri);
                            final Toast mtoast = Toast.makeText(mContext, "URL: " + uri, Toast.LENGTH_LONG);
                            mtoast.show();
                            // The timer runs for one second with a one-second interval. It shows
                            // the same toast again on tick and on finish, which keeps the URL
                            // visible longer than one LENGTH_LONG.
                            new CountDownTimer(1000L, 1000L) {
                                public void onTick(long millisUntilFinished) {
                                    mtoast.show();
                                }

                                public void onFinish() {
                                    mtoast.show();
                                }

                            }.start();
                        }
                    } else if (uri.toLowerCase().startsWith("mailto:")) {
                        showOpenLinkDialog(uri);
                    } else if (uri.toLowerCase().startsWith("popup:")) {
                        if (!mLoading) {
                            String url = uri.substring(uri.lastIndexOf("/") + 1);
                            // The arguments follow the type-2 layout read in doInBackground: type,
                            // document file name, embedded name, reserved flag, page index.
                            new LoadMediaTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2, fileName, url, reserved, whichPage);
                        }
                    } else if (uri.toLowerCase().startsWith("video:")) {
                        if (!mLoading) {
                            String url = uri.substring(uri.lastIndexOf("/") + 1);
                            // mLoading is held for one second by the timer below, whether or not
                            // the task has finished by then.
                            mLoading = true;
                            new LoadMediaTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3, fileName, url);
                            new CountDownTimer(1000, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    mLoading = false;
                                }
                            }.start();
                        }
                    } else if (uri.toLowerCase().startsWith("gear:")) {
                        if (StringUtils.isEmpty(DataHolder.mCommandBaseUrl) || PDFController.getInstance().isWebappMissing(mContext, DataHolder.mCommandBaseUrl))
                            new MobileReplicaDialog(mContext, mContext.getString(R.string.webapp_not_found)).show();
                        else {
                            String url = uri.substring(uri.lastIndexOf("/") + 1);
                            PDFController.getInstance().openWebView(mContext, DataHolder.mCommandBaseUrl + "?" + url);
                        }
                    } else if (uri.toLowerCase().startsWith("img:")) {
                        String sData = uri.substring(uri.lastIndexOf("/") + 1);
                        handleAnnotToAnnotLink(sData.substring(0, sData.indexOf("&")), sData.substring(sData.indexOf("&") + 1));
                    } else if (uri.toLowerCase().startsWith("slide:")) {
                        // A slide: link stops the animation of the slide overlay that belongs to
                        // this annotation's index.
                        stopSlideAnimation(page.GetIndexInPage());
                    }
                } else {
                    // An empty or null URI only shows the invalid-URI toast.
                    Toast.makeText(mContext, mContext.getString(R.string.invalid_uri), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the media path, either from the first rich-media item's "source=" parameter (the text
     * up to the next '&') or from the annotation's movie. The path is extracted and played by
     * LoadMediaTask type 1. %20 is turned into a space before the file name is derived.
     */
    private void handleAnnotRichMedia(Page.Annotation page, String mediaFolder, String mFileName) {
        if (page != null) {
            try {
                String path;
                if (page.GetRichMediaItemCount() > 0) {
                    // substringBetween returns null when either marker is missing, so such an item
                    // falls through the isNotEmpty check and nothing is loaded.
                    path = StringUtils.substringBetween(page.GetRichMediaItemPara(0), "source=", "&");
                } else {
                    path = page.GetMovie();
                }
                if (StringUtils.isNotEmpty(path)) {
                    String fileName = Common.getRichMediaName(path.replace("%20", " "));
                    // The arguments follow the type-1 layout: type, annotation, full target path,
                    // media file name, document file name.
                    new LoadMediaTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, page, mediaFolder + fileName, fileName, mFileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the URI with ACTION_VIEW after confirmation, so http links go to a browser and mailto:
     * links to a mail app. Nothing is shown on direct-to-TV devices.
     */
    private void showOpenLinkDialog(final String url) {
        if (!Common.isDirectToTV(mContext)) {
            new MobileReplicaDialog(mContext, mContext.getString(R.string.open_link, mContext.getString(R.string.app_name)), mContext.getString(R.string.button_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    mContext.startActivity(i);
                }
            }, mContext.getString(R.string.button_cancel), null).show();
        }
    }

    /**
     * Only acts when activate_text_to_speech is set. While speech is active the action menu turns
     * red, shows a close icon, stops toggling, and stops speech when clicked. Otherwise the normal
     * colour is restored, the icon is cleared, toggling is re-enabled and the click listener is
     * removed. mActionMenu must already be set by initFloatingActionButtons.
     */
    private void toggleTextToSpeechMode() {
        if (mContext.getResources().getBoolean(R.bool.activate_text_to_speech)) {
            if (ReaderHandler.mTextToSpeechActive) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mActionMenu.setColorNormal(ContextCompat.getColor(mContext, R.color.red));
                    mActionMenu.setColorPressed(ContextCompat.getColor(mContext, R.color.red));
                } else {
                    mActionMenu.setColorNormal(ContextCompat.getColor(mContext, R.color.red));
                    mActionMenu.setColorPressed(ContextCompat.getColor(mContext, R.color.red));
                }
                mActionMenu.setIcon(R.drawable.ic_close_white_24dp);
                mActionMenu.handleToggle(false);
                // The click stops speech and calls this method again, which takes the inactive
                // branch and restores the menu.
                mActionMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReaderHandler.stopTextToSpeech(null);
                        toggleTextToSpeechMode();
                        mLayoutView.invalidate();
                    }
                });
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mActionMenu.setColorNormal(ContextCompat.getColor(mContext, R.color.floating_btn_bg));
                    mActionMenu.setColorPressed(ContextCompat.getColor(mContext, R.color.floating_btn_bg));
                } else {
                    mActionMenu.setColorNormal(ContextCompat.getColor(mContext, R.color.floating_btn_bg));
                    mActionMenu.setColorPressed(ContextCompat.getColor(mContext, R.color.floating_btn_bg));
                }
                mActionMenu.setIcon(0);
                mActionMenu.handleToggle(true);
                mActionMenu.setOnClickListener(null);
            }
        }
    }

    /**
     * Acts as a toggle. When zoomed in, it exits smart mode and zooms back to scale 1 around the
     * tap. At minimum scale it asks ReaderHandler to zoom onto the tapped column and falls back to
     * a normal step zoom if that returns false.
     */
    private void handleSmartZoom(final PDFLayout layout, float x, float y) {
        final int touchedx = (int) x;
        final int touchedy = (int) y;

        try {
            final PDFLayout.PDFPos pos = layout.vGetPos(touchedx, touchedy);
            if (layout.vGetScale() > layout.vGetMinScale()) {
                exitSmartZoomMode();
                // The cast assumes the layout is a PDFDualLayout; any other layout throws here and
                // the catch logs it after the zoom has been set.
                layout.vZoomSet(touchedx, touchedy, pos, 1);
                ((PDFDualLayout) layout).scrollAbort();
            } else {
                // Cleared until the runnable below finishes the move, so onPageChanged leaves
                // smart mode alone during the zoom.
                mSmartZoomFinished = false;
                if (!ReaderHandler.startSmartZoom(0, mLayoutView, layout, pos)) {
                    handleNormalZoom(layout, x, y);
                }
                mLayoutView.invalidate();

                // vMoveEnd runs 5 ms later on the UI looper, after the invalidate has been queued.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout.vMoveEnd();
                        mSmartZoomFinished = true;
                    }
                }, 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only with state set in validateGestureDetector; each callback first checks whether the
     * touch began on an overlay view.
     */
    private class PDFGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning the overlay flag reports the down event as consumed only when it started on an
         * overlay view.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return mOverlayViewTouchDetected;
        }

        /**
         * On an overlay, a fling is turned into a next or previous overlay action. A positive x
         * delta counts as a rightward fling: starting at x 300 and ending at 120 gives -180, a
         * leftward fling. Other flings only record their start point in ReaderHandler and return
         * false, so the layout handles them.
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (mOverlayViewTouchDetected) {
                // Page movement is locked for 50 ms, so the same fling does not also scroll the
                // page.
                mLockMove = true;
                mLayoutView.setLock(mLockMove);
                PDFUtils.handleOverlayViewFling(mContext, event2.getX() - event1.getX() > 0, mFileName);
                mOverlayViewTouchDetected = false;
                mLayoutView.invalidate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLockMove = false;
                    }
                }, 50);
                return true;
            } else {
                ReaderHandler.mFlingX = event1.getX();
                ReaderHandler.mFlingY = event1.getY();
            }
            return false;
        }

        /**
         * A long press takes one of three paths. A pending ignore flag swallows it. With
         * text-to-speech enabled it starts reading at the pressed point. Otherwise, with
         * annotations enabled, it selects an annotation or a word and opens the action mode.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            try {
                if (mIgnoreLongPressEvent) {
                    mIgnoreLongPressEvent = false;
                    return;
                }

                if (mContext.getResources().getBoolean(R.bool.activate_text_to_speech)) {
                    vibrate(100);
                    Callbacks.hideThumbView();
                    // The stop listener posts its UI work through ThreadUtils.runOnUiThread, so
                    // the menu and view updates run on the main thread whichever thread reports
                    // the stop.
                    ReaderHandler.startTextToSpeech(mLayoutView.getPDFLayout(), mLayoutView.PDFGetPos((int) event.getX(), (int) event.getY()), mLayoutView.PDFGetDoc(), DataHolder.mIssueToView.getIssueCountry(), mContext, 3, new ReaderHandler.OnTextToSpeechStoppedListener() {
                        @Override
                        public void OnTextToSpeechStopped() {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toggleTextToSpeechMode();
                                    mLayoutView.invalidate();
                                }
                            });
                        }
                    });
                    // Marks the touch as consumed on the view, and the menu is switched to the red
                    // stop state straight away.
                    mLayoutView.setEventConsumed(true);
                    toggleTextToSpeechMode();
                    mLayoutView.invalidate();
                } else if (mContext.getResources().getBoolean(R.bool.enable_pdf_annotations)) {
                    if (mActionMode != null)    // ignore the long press while an action mode is active
                        return;

                    // The previous selection text is cleared so a stale string is not copied when
                    // this action mode ends.
                    mSelectedText = "";
                    final PDFLayout.PDFPos pos = mLayoutView.PDFGetPos((int) event.getX(), (int) event.getY());
                    if (pos != null) {
                        // Presses above the page, below its height or past its width return
                        // without starting an action mode.
                        if (pos.y < 0 || pos.y > mLayoutView.PDFGetDoc().GetPageHeight(pos.pageno) || pos.x > mLayoutView.PDFGetDoc().GetPageWidth(pos.pageno))
                            return;
                        final VPage vpage = mLayoutView.getPDFLayout().vGetPage(pos.pageno);
                        Page page = mLayoutView.PDFGetDoc().GetPage(vpage.GetPageNo());
                        if (page != null) {
                            // ObjsStart is called before GetAnnotFromPoint so that the page's
                            // objects are ready for the lookup by point.
                            page.ObjsStart();
                            final Page.Annotation annot = page.GetAnnotFromPoint(pos.x, pos.y);
                            vibrate(100);
                            // Only annotations of type 9 are selected for deletion; a press on any
                            // other spot starts text selection.
                            if (annot != null && annot.GetType() == 9) {
                                annotClicked = true;
                                handleAnnotLongPressed(annot, vpage.GetPageNo());
                            } else {
                                // select the word tapped
                                mLayoutView.PDFSetSelect();
                                // PDFSetSelect is also called from onDestroyActionMode to leave
                                // selection, so it works as a toggle. The same event is then
                                // forwarded so selection starts at the pressed point.
                                mLayoutView.onTouchEvent(event);
                            }
                        }
                    } else {
                        vibrate(100);
                        // select the word tapped
                        mLayoutView.PDFSetSelect();
                        mLayoutView.onTouchEvent(event);
                    }

                    // Without a toolbar no action mode starts, so neither markup nor deletion can
                    // finish.
                    if (mToolbar != null)
                        mActionMode = mToolbar.startActionMode(mActionModeCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A double tap on an overlay is forwarded to Callbacks.onDoubleTap and clears the overlay
         * flag. Returning false leaves the event to the other handlers.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (mOverlayViewTouchDetected) {
                mOverlayViewTouchDetected = false;
                Callbacks.onDoubleTap(mLayoutView.getPDFLayout(), e.getX(), e.getY());
            }
            return false;
        }
    }

    /**
     * Locks page movement while the annotation is shown as selected. onDestroyActionMode releases
     * the lock and ends the annotation.
     */
    private void handleAnnotLongPressed(Page.Annotation annotClicked, int pageno) {
        if (annotClicked == null)
            return;

        try {
            mLockMove = true;
            mLayoutView.setAnnot(annotClicked, pageno);
            mLayoutView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the contextual bar opened by onLongPress. It offers delete when an annotation was
     * pressed and cancel for a text selection. Closing the bar another way turns the selection
     * into markup.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The two item ids are matched in onActionItemClicked; the delete item exists only
            // when an annotation was pressed.
            if (annotClicked)
                menu.add(1, 210584, 1, R.string.button_delete).setIcon(R.drawable.trash_start);
            else
                menu.add(1, 210684, 1, R.string.button_cancel);
            return true;
        }

        // Called when user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Removing the annotation marks the document dirty so that onClose saves it.
                case 210584: {
                    mLayoutView.PDFRemoveAnnot();
                    needToSave = true;
                    mode.finish();                                          // Action picked, so close the action mode
                    return true;
                }
                case 210684: {
                    // The "Cancel" tag tells onDestroyActionMode to drop the selection without
                    // marking it up.
                    mode.setTag("Cancel");
                    mode.finish();                                          // Action picked, so close the action mode
                    return true;
                }
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                // Markup applies only when the bar closes without a back press, without a pressed
                // annotation and without the Cancel tag. The selected text is first copied to the
                // clipboard when support_reader_highlight_clipboard is set.
                if (!mBackWasPressedInActionMode && !annotClicked && mode.getTag() == null) {
                    if (mContext.getResources().getBoolean(R.bool.support_reader_highlight_clipboard)) {
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(mFileName, mSelectedText);
                        clipboard.setPrimaryClip(clip);
                    }
                    // Argument 0 is the markup type passed to the view; the document is then
                    // marked for saving.
                    mLayoutView.PDFSetSelMarkup(0);
                    needToSave = true;
                }
                // Cleanup runs on every exit. It drops the selected annotation, ends either the
                // annotation or the selection, and resets the per-mode flags so the next long
                // press starts fresh.
                mActionMode = null;
                mLayoutView.setAnnot(null, -1);
                if (annotClicked) {
                    mLockMove = false;
                    mLayoutView.PDFEndAnnot();
                } else
                    mLayoutView.PDFSetSelect();
                mLayoutView.invalidate();
                annotClicked = false;
                mBackWasPressedInActionMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returning false tells the framework the menu built in onCreateActionMode was not
        // changed.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

    /**
     * Toggles a bookmark on the one-based current page. A new bookmark also asks PDFController for
     * the page thumbnail, using the open document.
     */
    private void handleBookmarkAction() {
        if (blockAllFeatures) {
            showBlockedFeaturesMessage(mContext.getString(R.string.bookmarks_blocked_message));
        } else {
            PDFController controller = PDFController.getInstance();
            if (controller.doesBookmarkExists(mContext, mFileName, getCurrentPage() + 1))
                controller.deleteBookmark(mContext, mFileName, getCurrentPage() + 1);
            else {
                controller.insertBookmark(mContext, mFileName, getCurrentPage() + 1, DataHolder.mIssueToView.getProdTitle(), DataHolder.mIssueToView.getIssueTitle(), DataHolder.mIssueToView.getProdCode(), true, System.currentTimeMillis());
                controller.getPageThumbnailBitmap(mContext, mFileName, getCurrentPage() + 1, mLayoutView.PDFGetDoc());
            }
        }
    }

    /**
     * Opens the note editor with any existing note for the page as "OldNote". The result arrives
     * in the activity under NOTE_ACTIVITY_REQUEST_CODE, so the context must be an Activity.
     */
    public void handleNoteAction(int whichPage) {
        if (blockAllFeatures) {
            showBlockedFeaturesMessage(mContext.getString(R.string.notes_blocked_message));
        } else {
            Intent noteActivity = new Intent(mContext, MRNoteActivity.class);
            noteActivity.putExtra("OldNote", PDFController.getInstance().getPageNote(mContext, mFileName, whichPage)); // sending the old note if exists
            ((Activity) mContext).startActivityForResult(noteActivity, MRConstants.NOTE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Printing uses PrintManager, available from API 19. The PDF is first copied into the public
     * attachment folder, and the adapter streams that copy to the print framework as a finished
     * document instead of drawing pages.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void printPDF(final int mTotalPages) {
        PDFController controller = PDFController.getInstance();
        final String newFilePath = controller.createAttachmentPublicPath(mContext) + mFileName;
        // The copy is made synchronously before the print dialog opens, so onWrite can read
        // newFilePath.
        Common.copyFile(controller.getAppPdfFolderPath(mContext, mFileName) + File.separator + mFileName, newFilePath);

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
        // The job name is the file name with ".pdf" replaced, so "issue.pdf" becomes
        // "issue_print.pdf".
        String jobName = mFileName.replace(".pdf", "_print.pdf");
        // Start a print job, passing in a PrintDocumentAdapter implementation to handle the generation of a print document
        printManager.print(jobName, new PrintDocumentAdapter() {
            // Copies the whole file to the destination in 1 KB chunks and reports all pages,
            // whatever pageRanges were asked for. Cancellation is checked once, before copying
            // starts.
            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    if (!TextUtils.isEmpty(newFilePath)) {
                        input = new FileInputStream(newFilePath);
                        output = new FileOutputStream(destination.getFileDescriptor());
                        byte[] buf = new byte[1024];
                        int bytesRead;
                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            input.close();
                            output.close();
                            return;
                        }
                        // The loop stops when read returns -1 at end of file.
                        while ((bytesRead = input.read(buf)) > 0) {
                            output.write(buf, 0, bytesRead);
                        }
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        input.close();
                        output.close();
                    } else
                        callback.onWriteFailed(mContext.getString(R.string.print_error));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onWriteFailed(e.toString());
                    try {
                        if (input != null)
                            input.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        if (output != null)
                            output.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // The page count comes from the caller; 0 or less makes layout fail, so the job cannot
            // proceed.
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                // Respond to cancellation request
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // Return print information to print framework
                if (mTotalPages > 0) {
                    PrintDocumentInfo info = new PrintDocumentInfo.Builder(mFileName.replace(".pdf", "_print.pdf"))
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(mTotalPages)
                            .build();
                    // Passing true reports the content as changed, so the framework calls onWrite
                    // for this layout.
                    callback.onLayoutFinished(info, true);
                } else {
                    callback.onLayoutFailed("Page count calculation failed.");
                }
            }
        }, null);
    }

    /**
     * Steps the zoom by Global.zoomStep and reverses direction at the ends. At minimum scale the
     * step is reloaded from pdf_zoom_step. The sign flips to negative once the zoom passes
     * Global.zoomLevel, and back to positive at exactly 1.0. With a step of 0.5 and a level of 3,
     * zoom goes 1.0, 1.5, … 3.0, 3.5, then down to 3.0 and on to 1.0.
     */
    private void handleNormalZoom(PDFLayout layout, float x, float y) {
        try {
            final float oldscale = layout.vGetZoom();
            if (mLayoutView.PDFGetScale() <= mLayoutView.PDFGetMinScale()) {
                TypedValue mStepValue = new TypedValue();
                mContext.getResources().getValue(R.dimen.pdf_zoom_step, mStepValue, true);
                Global.zoomStep = mStepValue.getFloat();
            }
            // The test compares against the zoom before this step, so the step after the limit is
            // crossed is the first to go back.
            if ((oldscale > Global.zoomLevel && Global.zoomStep > 0) || (oldscale == 1.0f && Global.zoomStep < 0))
                Global.zoomStep *= -1;
            int touchedx = (int) x;
            int touchedy = (int) y;
            final PDFLayout.PDFPos pos = layout.vGetPos(touchedx, touchedy);
            // The new zoom is centred on the page position under the tap.
            layout.vZoomSet(touchedx, touchedy, pos, oldscale + Global.zoomStep);
            mLayoutView.invalidate();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Hides the mirror view next to the page and leaves ReaderHandler's smart mode. Any failure,
     * such as a parent that is not a RelativeLayout, is swallowed.
     */
    private void exitSmartZoomMode() {
        try {
            ((RelativeLayout) mLayoutView.getParent()).findViewById(R.id.pdf_view_mirror).setVisibility(View.GONE);
            ReaderHandler.exitSmartMode();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Each slide annotation on the page gets its own overlay and animation.
     */
    private void checkSlideAnnotation(int pageno) {
        List<Page.Annotation> annotations = PDFUtils.getSlideAnnotations(mLayoutView.PDFGetDoc().GetPage(pageno));
        if (annotations != null) {
            for (Page.Annotation annotation : annotations) {
                renderSlideAnnotation(annotation, pageno);
            }
        }
    }

    /**
     * Builds a frame animation over the annotation. The parsed link gives a resource name, a
     * "start-end" frame range and a duration per frame in seconds. For example, "3-7" with "0.25"
     * adds frames 3 to 7 (five frames) at 250 ms each. Frames whose file cannot be found are
     * skipped.
     */
    private void renderSlideAnnotation(Page.Annotation annot, int pageno) {
        try {
            // Recording the page here is what lets onPageRendered continue past its page check for
            // this page later.
            PDFUtils.mSlidePageNo = pageno;
            List<String> mSlideData = PDFUtils.parseSlideAnnotLink(annot.GetURI());
            if (mSlideData != null) {
                PDFUtils.SlideAnnotInfo annotInfo = new PDFUtils.SlideAnnotInfo();
                annotInfo.mResourceName = mSlideData.get(0);
                annotInfo.mAnnotIndex = annot.GetIndexInPage();
                // The range must contain a '-'; otherwise parsing throws, the catch logs it, and
                // no overlay or entry is added for this annotation.
                annotInfo.mSlideStartIndex = Integer.parseInt(mSlideData.get(1).substring(0, mSlideData.get(1).indexOf("-")));
                annotInfo.mSlideEndIndex = Integer.parseInt(mSlideData.get(1).substring(mSlideData.get(1).indexOf("-") + 1));
                annotInfo.mSlideDuration = (int) (Float.parseFloat(mSlideData.get(2)) * 1000); // duration of each frame in milliseconds
                annotInfo.mSlideAnimation = new AnimationDrawable();
                for (int i = annotInfo.mSlideStartIndex; i <= annotInfo.mSlideEndIndex; i++) {
                    // Each frame file is looked up by resource name plus index, with its extension
                    // resolved in the PDF folder.
                    String imagePath = Common.checkFileExtension(PDFController.getInstance().getAppPdfFolderPath(mContext, mFileName), mSlideData.get(0) + i);
                    if (StringUtils.isNotEmpty(imagePath)) {
                        annotInfo.mSlideAnimation.addFrame(Drawable.createFromPath(imagePath), annotInfo.mSlideDuration);
                    }
                }
                ImageView imageView = createOverlayView(annot, pageno);
                if (imageView != null)
                    imageView.setImageDrawable(annotInfo.mSlideAnimation);
                // The animation starts even when no overlay view could be created, and its info is
                // kept so stopSlideAnimation can find it by annotation index.
                annotInfo.mSlideAnimation.start();
                PDFUtils.mSlideAnnotInfos.add(annotInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an image over the annotation with the given subject on the current page. An overlay
     * with that annotation's index is reused when present, and created otherwise. The image name
     * and subject are remembered only when the image file exists.
     */
    private void handleAnnotToAnnotLink(String imageName, String annotToAnnotSubject) {
        try {
            // The page is recorded before the file check, so checkAnnotToAnnot compares against
            // the latest img: tap even if its image was missing.
            mAnnotToAnnotPage = getCurrentPage();
            String imagePath = PDFController.getInstance().getAppPdfFolderPath(mContext, mFileName) + imageName;
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                mAnnotToAnnotImage = imageName;
                mAnnotToAnnotSubject = annotToAnnotSubject;
                ImageView imageView;
                Page.Annotation annotToAnnot = PDFUtils.getAnnotationBySubject(mLayoutView.PDFGetDoc().GetPage(mAnnotToAnnotPage), mAnnotToAnnotSubject);
                if (annotToAnnot != null) {
                    imageView = PDFUtils.getOverlayView(annotToAnnot.GetIndexInPage());
                    if (imageView == null) {
                        imageView = createOverlayView(annotToAnnot, mAnnotToAnnotPage);
                        if (imageView != null)
                            imageView.setImageDrawable(Drawable.createFromPath(imagePath));
                    } else
                        imageView.setImageDrawable(Drawable.createFromPath(imagePath));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the last img: overlay when the same page is rendered again, because onPageRendered
     * resets overlays first.
     */
    private void checkAnnotToAnnot() {
        if ((mAnnotToAnnotPage == getCurrentPage()) && StringUtils.isNotEmpty(mAnnotToAnnotImage))
            handleAnnotToAnnotLink(mAnnotToAnnotImage, mAnnotToAnnotSubject);
    }

    /**
     * Stops every running slide animation whose annotation index matches; the frames stay on the
     * overlay.
     */
    private void stopSlideAnimation(int mIndex) {
        if (PDFUtils.mSlideAnnotInfos != null) {
            for (PDFUtils.SlideAnnotInfo annotInfo : PDFUtils.mSlideAnnotInfos) {
                if (annotInfo.mAnnotIndex == mIndex && annotInfo.mSlideAnimation != null && annotInfo.mSlideAnimation.isRunning()) {
                    annotInfo.mSlideAnimation.stop();
                }
            }
        }
    }

    /**
     * Creates a white ImageView placed over the annotation's rectangle on the given page and adds
     * it to the main layout and the shared overlay list. The tag holds the annotation index read
     * back by touch handling. Returns null on failure, for example before
     * initFloatingActionButtons has set mMainLayout.
     */
    private ImageView createOverlayView(Page.Annotation annot, int pno) {
        try {
            ImageView imageView = new ImageView(mContext);
            imageView.setBackgroundColor(Color.WHITE);
            PDFUtils.setLayoutParams(mLayoutView.getPDFLayout(), imageView, annot.GetRect(), pno);
            mMainLayout.addView(imageView);
            mMainLayout.invalidate();
            PDFUtils.mOverlayViews.add(imageView);
            imageView.setTag(annot.GetIndexInPage());
            return imageView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads media off the UI thread and opens it in onPostExecute. params[0] picks the type, and
     * the rest depends on it. Type 1 (rich media) passes annotation, target path, media name and
     * document file. Type 2 (popup or image) passes document file, embedded name, reserved flag
     * and page index. Type 3 (video file) passes document file and video name.
     */
    private class LoadMediaTask extends AsyncTask<Object, Void, Boolean> {
        private int mMediaType;
        private ProgressDialog mProgressDialog;
        private String mMediaPath;
        private String mMediaEmbeddedName;
        private String mMimeType;
        private boolean mReserved;
        private int mPageNo;
        private boolean mShowProgress;
        /**
         * mAlreadyOpen and mViewOpen mark a popup that is already listed, so onPostExecute closes
         * it instead of showing a copy.
         */
        private boolean mAlreadyOpen;
        private int mViewOpen;

        /**
         * Popup loads pass false, so no progress dialog appears for them.
         */
        LoadMediaTask(boolean showProgress) {
            mShowProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            mAlreadyOpen = false;
            mViewOpen = -1;
            if (mShowProgress)
                mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.loading_wait_message), true);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean parseSuccess = false;
            // params[0] must be an Integer; the casts below fail for any other argument layout.
            mMediaType = (int) params[0];
            if (mMediaType == 1) {
                Page.Annotation annotRichMedia = (Page.Annotation) params[1];
                mMediaPath = (String) params[2];
                // Media already extracted for this document is reused without extracting it again.
                if (PDFController.getInstance().doesMediaFileExist(mContext, (String) params[4], (String) params[3]))
                    return true;

                // Rich-media items are extracted by the file name at the end of the target path;
                // movie annotations write straight to the path.
                if (annotRichMedia.GetRichMediaItemCount() > 0)
                    parseSuccess = annotRichMedia.GetRichMediaData(mMediaPath.substring(mMediaPath.lastIndexOf(File.separator) + 1), mMediaPath);
                else
                    parseSuccess = annotRichMedia.GetMovieData(mMediaPath);
            } else if (mMediaType == 2) {
                mReserved = (boolean) params[3];
                mPageNo = (int) params[4];
                mMediaEmbeddedName = (String) params[2];
                // A ".json" name is a popup. The part before ".json" is both the key in the
                // document's mr_popup.json and the base name of the popup image.
                if (mMediaEmbeddedName.endsWith(".json")) {
                    String popupFile = mMediaEmbeddedName.substring(0, mMediaEmbeddedName.indexOf(".json"));
                    if (PDFUtils.mPopupInfo == null)
                        PDFUtils.mPopupInfo = new ArrayList<>();
                    if (PDFUtils.mPopupView == null)
                        PDFUtils.mPopupView = new ArrayList<>();
                    String popupJSONPath = PDFController.getInstance().getAppPdfFolderPath(mContext, (String) params[1]) + "mr_popup.json";
                    File fJSONPopup = new File(popupJSONPath);
                    if (fJSONPopup.exists()) {
                        String content = Common.readFileAsString(popupJSONPath);
                        if (StringUtils.isNotEmpty(content)) {
                            try {
                                JSONObject object = new JSONObject(content);
                                // getJSONArray throws when the key is missing; the outer catch
                                // then returns false and the invalid-URI toast is shown.
                                JSONArray popupProps = object.getJSONArray(popupFile);
                                PDFUtils.PopupAnnotInfo annotInfo = new PDFUtils.PopupAnnotInfo();
                                annotInfo.mPageNo = mPageNo;
                                String popupImagePath = PDFController.getInstance().getAppPdfFolderPath(mContext, (String) params[1]) + popupFile;
                                // The image extension is resolved by Common.getPopExtension; a
                                // missing image ends the load as failed.
                                popupImagePath = popupImagePath + "." + Common.getPopExtension(popupImagePath);
                                File popupFile1 = new File(popupImagePath);
                                if (popupFile1.exists()) {
                                    annotInfo.pBitmap = BitmapFactory.decodeFile(popupImagePath);
                                } else
                                    return false;

                                // errors past this point are logged but the popup is still reported as loaded
                                try {
                                    // avoid to open another view of the popup if already open
                                    if (!popupProps.optString(0).equals("full") && PDFUtils.mPopupInfo != null && PDFUtils.mPopupInfo.size() > 0) {
                                        // A matching name makes onPostExecute toggle that popup
                                        // closed instead of adding a duplicate entry.
                                        for (int i = 0; i < PDFUtils.mPopupInfo.size(); i++) {
                                            String sName = PDFUtils.mPopupInfo.get(i).pName;
                                            if (sName.equals(popupFile)) {
                                                mAlreadyOpen = true;
                                                mViewOpen = i;
                                                return true;
                                            }
                                        }
                                    }

                                    annotInfo.pName = popupFile;
                                    if (popupProps != null) {
                                        // When the first property is "full", the popup is scaled
                                        // to 90% of the screen and shown in the photo viewer.
                                        // Otherwise the four numbers are its left, top, right and
                                        // bottom, and optDouble gives NaN for any that are
                                        // missing.
                                        if (popupProps.optString(0).equals("full")) {
                                            annotInfo.isFull = true;
                                            annotInfo.pLeft = 0;
                                            annotInfo.pTop = 0;
                                            annotInfo.pRight = 0;
                                            annotInfo.pBottom = 0;
                                            annotInfo.pBitmap = Common.scaleBitmapFullScreen(mContext, annotInfo.pBitmap, 0.9f);
                                        } else {
                                            annotInfo.isFull = false;
                                            annotInfo.pLeft = (float) popupProps.optDouble(0);
                                            annotInfo.pTop = (float) popupProps.optDouble(1);
                                            annotInfo.pRight = (float) popupProps.optDouble(2);
                                            annotInfo.pBottom = (float) popupProps.optDouble(3);
                                        }
                                        // The new entry is appended at the end; onPostExecute
                                        // shows the last entry of the list.
                                        PDFUtils.mPopupInfo.add(annotInfo);
                                    } else {
                                        return false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        } else
                            return false;
                    } else
                        return false;
                    parseSuccess = true;
                } else {
                    // avoid to pick the open annotation in the case it has inside the image the sub-annotation information (image&annotation)
                    String mediaName = mMediaEmbeddedName;
                    // For plain images, any "&..." suffix names a sub-annotation, used later in
                    // presentation style, and is cut off before the file is read.
                    if (mediaName.contains("&"))
                        mediaName = mediaName.substring(0, mediaName.indexOf("&"));
                    mMimeType = Common.getMimeType(mediaName);
                    // The bitmap is handed over through DataHolder, where the photo viewer and
                    // validateGestureDetector pick it up. A null decode leaves parseSuccess false.
                    DataHolder.mMediaBitmap = BitmapFactory.decodeFile(PDFController.getInstance().getAppPdfFolderPath(mContext, (String) params[1]) + mediaName);
                    if (DataHolder.mMediaBitmap != null)
                        return true;
                }
            } else if (mMediaType == 3) {
                // Video links only resolve the path and MIME type; the file is not checked here.
                String videoFile = (String) params[2];
                // getting content type
                mMimeType = Common.getMimeType(videoFile);
                mMediaPath = PDFController.getInstance().getDocumentMediaPath(mContext, (String) params[1]) + videoFile;
                parseSuccess = true;
            }
            return parseSuccess;
        }

        /**
         * Runs on the UI thread. It dismisses the progress dialog and opens whatever
         * doInBackground prepared. A false result only shows the invalid-URI toast.
         */
        @Override
        protected void onPostExecute(Boolean parseSuccess) {
            try {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                if (parseSuccess) {
                    if (mMediaType == 1) {
                        Common.goToVideoPlayer(mContext, mMediaPath, null);
                    } else if (mMediaType == 2) {
                        // When pdf_concurrent_popups is off, every popup on screen is removed
                        // before the new one is handled.
                        if (!mContext.getResources().getBoolean(R.bool.pdf_concurrent_popups) && PDFUtils.mPopupView.size() > 0) {
                            mAlreadyOpen = false;
                            PDFUtils.removeAllPopupsFromLayout(mMainLayout);
                        }
                        if (mMediaEmbeddedName.endsWith(".json")) {
                            boolean reopen = false;
                            String mCheckPopName = mMediaEmbeddedName.replace(".json", "");
                            // Any popup still marked shown counts as open; mViewOpen ends at the
                            // last such index.
                            for (int i = 0; i < PDFUtils.mPopupInfo.size(); i++) {
                                if (PDFUtils.mPopupInfo.get(i).isShown) {
                                    mAlreadyOpen = true;
                                    mViewOpen = i;
                                }
                            }
                            if (mAlreadyOpen) {
                                mAlreadyOpen = false;
                                // Tapping the link of the popup that is currently first on screen
                                // closes it and returns, so the link works as a toggle. Tapping
                                // another popup closes the open one and shows the new one.
                                if (PDFUtils.mPopupView.size() > 0 && PDFUtils.mPopupView.get(0).getTag().equals(mCheckPopName))
                                    reopen = true;
                                if (mViewOpen > -1 && PDFUtils.mPopupView.get(0) != null) {
                                    mMainLayout.removeView(PDFUtils.mPopupView.get(0));
                                    PDFUtils.mPopupView.remove(0);
                                    PDFUtils.mPopupInfo.get(mViewOpen).isShown = false;
                                    PDFUtils.mPopupInfo.remove(mViewOpen);
                                    mMainLayout.invalidate();
                                }
                                if (reopen)
                                    return;
                            }

                            Callbacks.hideThumbView();
                            FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
                            PDFUtils.PopupAnnotInfo pai = null;
                            // The last list entry is the one just loaded. Non-full popups float
                            // over the page; full ones go to the photo viewer through
                            // DataHolder.mMediaBitmap.
                            if (PDFUtils.mPopupInfo.size() > 0)
                                pai = PDFUtils.mPopupInfo.get(PDFUtils.mPopupInfo.size() - 1);
                            if (pai != null) {
                                if (!pai.isFull) {
                                    PDFUtils.prepareFloatingMultiplePopup(mContext, mLayoutView.PDFGetDoc(), mMainLayout, mLayoutView.getPDFLayout(), pai);
                                    pai.isShown = true;
                                    mLayoutView.invalidate();
                                } else {
                                    pai.isShown = false;
                                    DataHolder.mMediaBitmap = pai.pBitmap;
                                    Intent photoViewerActivity = new Intent(mContext, PhotoViewerActivity.class);
                                    photoViewerActivity.putExtra("Reserved", mReserved);
                                    mContext.startActivity(photoViewerActivity);
                                }
                            }
                        }
                        // mMimeType is set only for non-JSON names, so popups skip this block.
                        if (mMimeType != null && mMimeType.toLowerCase().startsWith("image")) {
                            // In presentation style, an image link with an "&" suffix shows the
                            // named popup annotation on the page instead of opening the photo
                            // viewer.
                            if (mMediaEmbeddedName.contains("&") && DataHolder.mIssueToView.getRenderStyle() == MRConstants.RenderStyle.PRESENTATION) {
                                Callbacks.hideThumbView();
                                FABController.updateActionMenu(mContext, mMainLayout, mFileName, 2);
                                PDFUtils.parsePopupAnnot(mLayoutView.PDFGetDoc(), mMediaEmbeddedName.substring(mMediaEmbeddedName.indexOf("&") + 1), mPageNo, mLayoutView.getPDFLayout());
                                mLayoutView.invalidate();
                            } else {
                                Intent photoViewerActivity = new Intent(mContext, PhotoViewerActivity.class);
                                photoViewerActivity.putExtra("Reserved", mReserved);
                                mContext.startActivity(photoViewerActivity);
                            }
                        }
                    } else if (mMediaType == 3) {
                        // Only types that start with "video" open the player; any other file type
                        // does nothing.
                        if (mMimeType.toLowerCase().startsWith("video"))
                            Common.goToVideoPlayer(mContext, mMediaPath, null);
                    }
                } else
                    Toast.makeText(mContext, mContext.getString(R.string.invalid_uri), Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                // Errors while opening are logged and not shown to the user.
                e.printStackTrace();
                Log.d("MobileReplica", e.getMessage());
            }
        }
    }
}
