package it.gear.mobilereplica.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.radaee.view.PDFLayout;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.tasks.DownloadPdfTask;

import java.util.List;

public final class Callbacks {

    public interface ICloseActivityCallback {
        void onCloseActivity();
    }

    public interface IVerifyLoginCallback {
        void onLoginVerified(int requestCode, String issueCode);
    }

    public interface EdicolaListener {
        void onRefreshEdicola(boolean result, String error);

        void onDownloadFinishedSuccessfully(int position, int currentVersion, String productCode, String error);

        void onEdicolaLoaded();

        void showErrorInEdicola(String msg, boolean sourceURL);

        boolean onImageLoadingComplete(int progress, int position, Bitmap imageLoaded, String url);

        void removeDownloadTask(int position, String productCode, String url, DownloadPdfTask downloadPdfTask);

        void processIssue(Issue issue, boolean isDownloaded, int downloadStatus, int position, View view);

        void onIssueInfoLoaded(Issue issue, int request, boolean login, View view, int position);
    }

    public interface EventListener {
        void onSucess(Object object);

        void onError(String error);
    }

    public interface PurchasedDataUpdateListener {
        void onPurchasedDataUpdated(boolean modifiedList);
    }

    public interface IssueVersionUpdateListener {
        void onIssueVersionUpdated(int issueId, int version, String productCode, byte[] iv, Bitmap cover, String issuesUrl);
    }

    public interface TaskUpdateListener {
        boolean onProgressUpdate(int issueId, int progress);
    }

    public interface IBookmarksNotesCallback {
        void onBookmarksNotesItemSelected(int pageIndex, int type);
    }

    public interface AutomaticDownloadListener {
        boolean onProgressUpdate(int issueId, int progress);
    }

    public interface DownloadBackgroundImageListener {
        void onBackgroundImageDownload(Bitmap background);

        void onBackgroundImageFailure(String msg);
    }

    public interface FragmentNavigationListener {
        void onGoToLibrarySection(String dest);
    }

    public interface UpdateRelatedIssue {
        void onUpdateRelatedList(List<Issue> relatedIssues);
    }

    public interface LoginStatusListener {
        void onLoginStatusChangedListener(boolean isLogged);
    }

    public interface DownloadProgressListener {
        void onProgressFinished(int id, String crc, boolean isSuccess);

        void onProgressUpdate(int id, int progress, String foo);
    }

    public interface QRCodeDetector {
        void onQRCodeDetected(String prodCode);
    }

    public interface PDFViewerListener {
        void hideThumbView();

        void bringThumbViewToFront();

        boolean onDoubleTap(PDFLayout pdfLayout, float x, float y);

        void onSearchResultItemSelected(PDFSearchResult pdfSearchResult);

        boolean isShowCaseActive();

        boolean checkCameraPermission();
    }

    private static QRCodeDetector sQrCodeDetector;
    private static PDFViewerListener mViewerListener;
    private static DialogListener mDialogListener;

    public interface DialogListener {
        void onPositive();

        void onNegative();
    }

    private static FragmentListener mFragmentListener;
    private static FragmentListener mDetailsFragmentListener;

    public interface FragmentListener {
        void notifyDataChanged();
    }

    /**
     * Sets the QR code detector callback
     *
     * @param qrCodeListener the detector to notify
     */
    public static void setQRCodeDetectorListener(QRCodeDetector qrCodeListener) {
        Callbacks.sQrCodeDetector = qrCodeListener;
    }

    /**
     * Forwards a detected QR code to the registered detector
     *
     * @param qrCode the detected QR code
     */
    public static void onQRCodeDetected(String qrCode) {
        if (sQrCodeDetector != null) {
            sQrCodeDetector.onQRCodeDetected(qrCode);
        }
    }

    /**
     * Sets the current mViewerListener callback
     *
     * @param pdfViewerListener the current PDFViewerListener callback
     */
    public static void setPDFViewerListener(PDFViewerListener pdfViewerListener) {
        mViewerListener = pdfViewerListener;
    }

    /**
     * Callback method to hide the PDF thumb view
     */
    public static void hideThumbView() {
        if (mViewerListener != null) {
            mViewerListener.hideThumbView();
        }
    }

    /**
     * Callback method to bring the thumb view to front
     */
    public static void bringThumbViewToFront() {
        if (mViewerListener != null) {
            mViewerListener.bringThumbViewToFront();
        }
    }

    /**
     * Forwards a double tap to the PDF viewer listener
     *
     * @param pdfLayout the current PDF layout
     * @param x         the x coordinate of the tap
     * @param y         the y coordinate of the tap
     * @return the listener's result, false if no listener is set
     */
    public static boolean onDoubleTap(PDFLayout pdfLayout, float x, float y) {
        if (mViewerListener != null) {
            return mViewerListener.onDoubleTap(pdfLayout, x, y);
        }
        return false;
    }

    /**
     * Callback method to indicate that one of the search results items has been selected
     */
    public static void onSearchResultItemSelected(PDFSearchResult result) {
        if (mViewerListener != null) {
            mViewerListener.onSearchResultItemSelected(result);
        }
    }

    /**
     * Checks if the ShowCase is currently opened
     *
     * @return true if it's opened, false otherwise
     */
    public static boolean isShowCaseActive() {
        if (mViewerListener != null) {
            return mViewerListener.isShowCaseActive();
        }
        return false;
    }

    public static boolean checkCameraPermission() {
        if (mViewerListener != null) {
            return mViewerListener.checkCameraPermission();
        }
        return false;
    }

    /**
     * Sets the DialogListener listener
     *
     * @param dialogListener the listener for the dialog actions
     */
    public static void setDialogListener(DialogListener dialogListener) {
        Callbacks.mDialogListener = dialogListener;
    }

    public static void onDialogPositiveAction() {
        if (mDialogListener != null) {
            mDialogListener.onPositive();
        }
    }


    public static void onDialogNegativeAction() {
        if (mDialogListener != null) {
            mDialogListener.onNegative();
        }
    }

    /**
     * Sets the FragmentListener listener
     *
     * @param listener the current initialized fragment
     */
    public static void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }


    /**
     * Sets the FragmentListener listener for the new details view fragment
     *
     * @param listener the current initialized fragment
     */
    public static void setDetailsFragmentListener(FragmentListener listener) {
        mDetailsFragmentListener = listener;
    }


    /**
     * Notifies the current fragment that the data has changed
     */
    public static void notifyFragment() {
        if (mFragmentListener != null) {
            mFragmentListener.notifyDataChanged();
        }

        if (mDetailsFragmentListener != null) {
            mDetailsFragmentListener.notifyDataChanged();
        }
    }

}
