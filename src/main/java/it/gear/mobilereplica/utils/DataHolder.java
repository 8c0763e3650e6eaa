/*
 * Holds process-wide data as public static fields that activities, presenters and tasks read and
 * write directly: the loaded products and issues, server URLs, session and user strings, and UI
 * flags. Values live as long as the process and are never reset here. Three fields,
 * showDialogRefresh and indexData among them, sit behind getter/setter pairs; the rest are
 * assigned directly by callers.
 */
package it.gear.mobilereplica.utils;

import android.graphics.Bitmap;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFIndex;
import it.gear.mobilereplica.model.Product;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * DataHolder - contains local data
 */
public class DataHolder {
    /**
     * Read by the TV click listener to find related products, so it must be assigned before items
     * can be clicked.
     */
    public static Vector<Product> mEdicolaProducts;
    public static Vector<Product> mSearchProducts;
    public static Vector<HashMap<String, String>> mMetaData;
    public static HashMap<String, String> mCommandUrls;
    public static Vector<Vector<Product>> categorizedProducts;
    public static Bitmap mMediaBitmap;
    public static Product mProductToPurchase;
    public static Product sSecondLevelProduct;
    public static Issue[] issues;

    public static boolean annotTapped;
    public static boolean isSearchingWithCall;

    public static Issue[] mLibraryIssues;
    public static Issue mIssueToView;

    public static boolean sIssuesToProcess;
    public static boolean sFiltreChanged;

    /**
     * Written on each product click in the TV detail flow; it is null when no product with the
     * same code has more than one issue.
     */
    public static Product relatedProduct;

    public static String mSearchFilter = null;

    public static String mBaseUrl;
    public static String mCommandBaseUrl;

    public static String mAppId;

    /**
     * Starts at 5 until a caller stores a different ordering.
     */
    public static int currentOrder = 5;

    /**
     * Defaults to true and is reached only through isShowDialogRefresh and setShowDialogRefresh.
     */
    private static boolean showDialogRefresh = true;

    /**
     * Starts as an empty string rather than null, so callers can call string methods on it before
     * a session exists.
     */
    public static String mSessionKey = "";

    public static boolean mShowGoogleError;

    public static boolean sUserDeletedDisabled;

    public static boolean goToScaffale;
    public static boolean showCloseSearch;

    public static boolean isShowDialogRefresh() {
        return showDialogRefresh;
    }

    public static void setShowDialogRefresh(boolean showDialogRefresh) {
        DataHolder.showDialogRefresh = showDialogRefresh;
    }

    public static boolean sUseServerAddress;
    public static String sBeaconId;
    public static String sBaseExternalUrl;
    public static boolean mStartPurchaseProcedures;

    public static List<String> mUpdatedIssues;
    public static List<String> mServerProductIds;
    public static List<String> mServerProdIdsDur;

    public static boolean loadCard = true;

    public static String mUser = "";
    public static String mPublicString = "";

    /**
     * Phone mode is assumed until a caller sets the device mode.
     */
    public static MRConstants.DeviceMode mDeviceMode = MRConstants.DeviceMode.PHONE_MODE;

    // related issues data
    public static boolean hasRelatedIssueFromCategory = false;
    public static boolean hasRelatedIssueFromLv2 = false;

    public static boolean stopRefresh = true;

    public static boolean mWrongPasswordDetected;
    public static boolean mWrongPasswordDialogShown;
    public static boolean mShouldReloadEdicola;

    /**
     * Reached only through getIndexData and setIndexData, and stays null until set.
     */
    private static PDFIndex indexData;

    public static String mOldUser = "";
    
	/**
	 * Both start at 0 until a list reports its scroll position.
	 */
	public static int visibleItemCount = 0;
	public static int firstVisibleItem = 0;

    public static PDFIndex getIndexData() {
        return indexData;
    }

    public static void setIndexData(PDFIndex data) {
        indexData = data;
    }

}
