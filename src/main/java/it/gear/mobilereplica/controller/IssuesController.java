/*
 * Static helpers that keep the issue and product lists held in DataHolder in step with the local
 * database and the server. Issue details come from web service JSON, which saveFromJsonIntoIssue
 * maps onto Issue objects. Downloads fetch the cover and PDF through MobileReplicaController and
 * PDFController, then store the issue and build its full-text index through FTSController.
 * updateProducts and updateIssues then re-mark downloaded flags by looking each entry up in the
 * database. Database accessors each open their own MRDBAdapter, query and close it; level-1
 * library queries can be cached as serialized arrays under the cache folder "Issues", which
 * deleteCache removes.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import it.gear.inappmanager.Base64;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.db.IssuesTable;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.tasks.DeviceStatusTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.beacon.BeaconsManager;
import it.gear.mobilereplica.utils.pdfviewer.PDFUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Every member is static and there is no instance state; shared state lives in DataHolder fields
 * and in sSearchResultsVector.
 */
public class IssuesController {

	/**
	 * Holds the hits of the latest searchDocument call. Each call replaces it with a new vector,
	 * even when that call returns null because nothing matched.
	 */
	public static Vector<PDFSearchResult> sSearchResultsVector;

	/**
	 * Gathers every other product in the same category from DataHolder.mEdicolaProducts that has
	 * exactly one issue. A downloaded product contributes its stored details issue; any other
	 * product contributes its last issue. Returns null, not an empty list, when that product list
	 * is not loaded.
	 */
	public static List<Issue> getRelatedProducts(String category, String productCode) {
		if (DataHolder.mEdicolaProducts != null) {
			List<Issue> result = new ArrayList<Issue>();
			for (Product product : DataHolder.mEdicolaProducts) {
				// getCategory() and getProductCode() are dereferenced directly, so each product in
				// the list must carry a non-null category and code.
				if (product.getCategory().equals(category) && !product.getProductCode().equals(productCode) && product.getIssuesCount() == 1) {
					if (product.isDownloaded()) {
						result.add(product.getProductDetails());
					} else {
						result.add(product.getLastIssue());
					}
				}
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Lists the issues in DataHolder.issues that belong to the given product, leaving out the one
	 * whose id matches issueHashKey. Returns null when the issue array is not loaded.
	 */
	public static List<Issue> getRelatedIssues(String productCode, String issueHashKey) {
		if (DataHolder.issues != null) {
			List<Issue> result = new ArrayList<Issue>();
			for (Issue issue : DataHolder.issues) {
				if (issue.getProdCode().equals(productCode) && !issue.getId().equals(issueHashKey)) {
					result.add(issue);
				}
			}
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Clears per-user state in a fixed order: documents through PDFController (reset is passed
	 * on), optional preference keys, area, category and language selections, the stored user, an
	 * optional device-sync removal and the cache. The DataHolder user and session key are emptied
	 * last, so insertDeviceSyncIntoAppDB still receives the outgoing user. Any exception is
	 * printed and swallowed, which skips every step after the failing one.
	 */
	public static void logoutUser(Context mContext, boolean reset) {
		try {
			DataHolder.mSearchFilter = null;
			PDFController.getInstance().deleteAll(mContext, reset);
			
			// The unblock end date is removed only when the resource flag is on and the device is
			// not industrial; industrial devices keep it.
			if (mContext.getResources().getBoolean(R.bool.handle_unblock_end_date)) {
				if (!DeviceStatController.isIndustrialDevice(mContext)) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
					editor.remove("UNBLOCK_END_DATE");
					editor.commit();
				}
			}
			
			// Beacon state and its stored relations hash are dropped together, so the next beacon
			// sync starts without a cached hash.
			if (BeaconsManager.isBeaconSupportEnabled(mContext)) {
				BeaconController.resetBeacons(mContext);
				
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				editor.remove("MD5_BEACONS_RELATIONS");
				editor.commit();
			}
			
			// "-1" is the same value the library queries in this class use for an unfiltered area
			// or category. Each save runs before the matching map removal: true for the area map,
			// false for the category map.
			AreaCategoryController.saveArea(mContext, "-1");
			AreaCategoryController.removeAreaCategoryMap(mContext, true);
			
			AreaCategoryController.saveCategory(mContext, "-1");
			AreaCategoryController.removeAreaCategoryMap(mContext, false);
			
			// "all" is the language value that getLibraryLevel1Issues treats as no filter.
			LanguageController.saveLanguage(mContext, "all");
			LanguageController.removeLanguages(mContext);
			
			MobileReplicaController.getNewInstance().deleteCurrentUser(mContext);
			
			if (mContext.getResources().getBoolean(R.bool.sync_user_device)) {
				// The "remove" record is stored before the task reads the pending device syncs
				// back, so the task sends it.
				MobileReplicaController.getNewInstance().insertDeviceSyncIntoAppDB(mContext, "remove", DataHolder.mUser);
				// executing device sync
				DeviceStatusTask task = new DeviceStatusTask(mContext, MobileReplicaController.getNewInstance().getDeviceSync(mContext));
				// The task runs on the thread pool, so logout returns without waiting for the
				// network call.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
			Common.deleteCache(mContext);
			
			// These are set to empty strings, not null; the StringUtils checks in getIssueDetails
			// and downloadDocument treat both as "no user".
			DataHolder.mUser = "";
			DataHolder.mSessionKey = "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests one issue by appending its id and the URL-encoded session key to the base URL; the
	 * literal "null" takes the key's place when there is no session. The result goes only through
	 * the listener: onError for a null response, a non-zero server code or any exception, and
	 * onSucess with the issue parsed from "last_issue". A null listener means nothing is reported.
	 */
	public static void getIssueDetails(Context mContext, String issueId, Callbacks.EventListener eventListener, String productCRC) {
		try {
			JSONObject ret = WebserviceController.getNewInstance().callWebService(
					DataHolder.mBaseUrl + issueId + "/sessionKey/" 
							+ (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8")), true);

			if (ret == null) {
				if (eventListener != null) {
					eventListener.onError(mContext.getString(R.string.operation_error));
				}
				return;
			}

			// An absent or zero error code counts as success. getErrorDescr maps a server code to
			// a string resource id, or to -1 when it has none, and in that case the server's own
			// description is shown.
			if (!ret.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) && ret.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) != 0) {
				int errorCode = Common.getErrorDescr(ret.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()));
				String error = errorCode == -1 ? ret.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString()) : mContext.getString(errorCode);
				if (eventListener != null) {
					eventListener.onError(error);
				}
				return;
			}
			// The product code and title come from the top-level response, and the issue fields
			// come from the nested "last_issue" object. saveFromJsonIntoIssue returns null on a
			// parse failure, and that null is passed on to onSucess as it is.
			Issue issue = IssuesController.saveFromJsonIntoIssue(mContext, ret.getJSONObject("last_issue"), ret.optString(MRConstants.ProductListApiKeys.PRODUCT_CODE.toString()),
					ret.optString("prod_title"), productCRC);
			if (eventListener != null) {
				eventListener.onSucess(issue);
			}
		} catch (Exception e) {
			if (eventListener != null) {
				eventListener.onError(mContext.getString(R.string.operation_error));
			}
		}
	}

	/**
	 * Returns "" on success. It returns "Error" when a wrong password is flagged for a non-empty
	 * user, and the localized failure text for a missing cover, a non-positive size or an
	 * exception. Any other non-"DONE" string from downloadPDF is returned unchanged. The flag
	 * decides whether a finished download is also registered in the database and the search index.
	 */
	public static String downloadDocument(Context context, Issue issue, int flag, Callbacks.TaskUpdateListener listener) {
		String result = "";
		try {
			// The cover is fetched only when it is missing, and a failure stops here before any
			// PDF work starts.
			if (issue.getCover() == null) {
				Bitmap bitmap = MobileReplicaController.getNewInstance().downloadIssueCover(context, DataHolder.mBaseUrl + issue.getImageUrl(), issue.getLastIssueHash());
				if (bitmap == null) {
					return context.getString(R.string.download_pdf_failure);
				}
				issue.setCover(Common.convertBitmapToByteArray(context, bitmap));
			}

			// A size of zero or less is reported as a failure here, while downloadIssue returns
			// true for a zero size.
			if (issue.getPdfSize() <= 0) {
				return context.getString(R.string.download_pdf_failure);
			}
			// When the session key is no longer valid, it is renewed through verifyLogin before
			// downloading. userData must have at least two entries.
			String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
			if (!MobileReplicaController.getNewInstance().isSessionKeyValid(context, DataHolder.mUser)) {
				MobileReplicaController.getNewInstance().verifyLogin(context, DataHolder.mUser, userData[1]);
			}

			// The flag is read after the login attempt, so a rejected renewal stops the download.
			// With an empty user the flag is ignored.
			if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
				return "Error";
			}
			result = PDFController.getInstance().downloadPDF(context, issue.getPdfUrl(), issue.getPdfFileName(), issue.getPdfSize(), listener);
			if (result.equals("DONE")) {

				// onProgressUpdate(100, size) is called for every flag, because it is evaluated
				// first. Registration runs when flag is 3, or when flag is 1 and that call returns
				// false. For example, flag 1 with a true return only downloads. The listener must
				// be non-null on this path.
				if ((!listener.onProgressUpdate(100, issue.getPdfSize()) && flag == 1) || flag == 3) {

					PDFController.getInstance().manageDocumentsAttachments(context, issue);
					PDFController.getInstance().insertIssue(context, issue);
					FTSController.extractIssueFTS(context, issue.getPdfFileName(), issue.getIssueCountry(), issue.getSku(), issue.getSignature(), issue.isOnlyShop(), issue.isReserved());
				}
				// "" is returned even when registration was skipped by the flag.
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// result is still "" only when an exception came before downloadPDF returned, so that case
		// is mapped to the generic failure text.
		if (result.equals("")) {
			return context.getString(R.string.download_pdf_failure);
		} else {
			return result;
		}
	}

	/**
	 * Refreshes the downloaded state of both product lists that are currently loaded.
	 */
	public static void updateProducts(Context context) {
		if (DataHolder.mEdicolaProducts != null) {
			updateProd(context, DataHolder.mEdicolaProducts);
		}

		if (DataHolder.mSearchProducts != null) {
			updateProd(context, DataHolder.mSearchProducts);
		}
	}

	/**
	 * For each product with exactly one issue, looks up the stored issue whose id is the last
	 * issue's file name without its extension, the same id rule saveFromJsonIntoIssue uses. When
	 * it is found, the product is marked downloaded and takes the stored cover, title and
	 * versions. When it is not, the mark is cleared. If load_issue_first_level is false, the
	 * details are replaced by the stored issue or by null. If it is true, only the flag on the
	 * existing details object changes, so that object must be non-null.
	 */
	private static void updateProd(Context context, Vector<Product> products) {

		for (int i = 0; i < products.size(); i++) {
			Product prod = products.get(i);
			if (prod.getIssuesCount() != 1) {
				continue; // only products having exactly one issue are handled
			}

			// The file name must contain a dot; for "abc.pdf" the lookup key is "abc".
			Issue checkExt = PDFController.getInstance().getIssueInfo(context, prod.getLastIssue().getPdfFileName().substring(0, prod.getLastIssue().getPdfFileName().lastIndexOf('.')));
			if (checkExt != null) {
				products.get(i).setDownloaded(true);
				checkExt.setAlreadyDownloaded(true);
				if (!context.getResources().getBoolean(R.bool.load_issue_first_level)) {
					products.get(i).setProductDetails(checkExt);
				} else {
					products.get(i).getProductDetails().setAlreadyDownloaded(true);
				}
				products.get(i).setCover(checkExt.getCover());
				products.get(i).setProductTitle(checkExt.getProdTitle());
				products.get(i).getLastIssue().setIssueVersion(checkExt.getIssueVersion());
				products.get(i).getLastIssue().setIssueVersionToShow(checkExt.getIssueVersionToShow());
				products.get(i).getLastIssue().setCover(checkExt.getCover());
			} else {
				products.get(i).setDownloaded(false);
				if (!context.getResources().getBoolean(R.bool.load_issue_first_level)) {
					products.get(i).setProductDetails(null);
				} else {
					products.get(i).getProductDetails().setAlreadyDownloaded(false);
				}
			}
		}
	}

	/**
	 * Rebuilds downloaded flags for DataHolder.issues against the stored issues of the product of
	 * issues[0], so the array must be non-empty and every entry is assumed to share that product.
	 * A matching entry is replaced in place by its database copy, so locally stored fields win
	 * over the list's own values.
	 */
	public static void updateIssues(Context context) {
		if (DataHolder.issues != null) {
			Issue[] prodIssues = PDFController.getInstance().getProductIssues(context, DataHolder.issues[0].getProdCode(), "-1", "-1", "-1");
			for (int i = 0; i < DataHolder.issues.length; i++) {
				DataHolder.issues[i].setAlreadyDownloaded(false);
				// The flag is cleared first, so an issue that is no longer stored loses its mark.
				// The matching branch below sets it again and mirrors it to the product.
				allignProductState(context, DataHolder.issues[i].getId(), false);
				if (prodIssues != null) {
					for (Issue issue : prodIssues) {
						if (DataHolder.issues[i].getId().equals(issue.getId())) {
							DataHolder.issues[i] = issue;
							DataHolder.issues[i].setAlreadyDownloaded(true);
							allignProductState(context, DataHolder.issues[i].getId(), true);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Linear search for the product whose details issue has this id; returns -1 when there is
	 * none. mEdicolaProducts must be loaded, and each details object checked must be non-null.
	 */
	private static int getProductIndexFromIssueID(String issueId) {
		for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) {
			if (DataHolder.mEdicolaProducts.get(i).getProductDetails().getId().equals(issueId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs only when products load their issue at the first level; otherwise product flags are
	 * left to updateProd.
	 */
	private static void allignProductState(Context context, String issueId, boolean status) {
		if (context.getResources().getBoolean(R.bool.load_issue_first_level)) {
			int prodIndex = getProductIndexFromIssueID(issueId);
			if (prodIndex != -1 && DataHolder.mEdicolaProducts.get(prodIndex) != null) {
				DataHolder.mEdicolaProducts.get(prodIndex).setDownloaded(status);
				if (DataHolder.mEdicolaProducts.get(prodIndex).getProductDetails() != null) {
					DataHolder.mEdicolaProducts.get(prodIndex).getProductDetails().setAlreadyDownloaded(status);
				}
			}
		}
	}

	/**
	 * Wraps each full-text hit in a PDFSearchResult with a one-based page number; for example,
	 * page index 0 becomes page 1. Returns null when there are no hits, while sSearchResultsVector
	 * keeps the empty vector.
	 */
	public static Vector<PDFSearchResult> searchDocument(Context context, String issueId, String filter) {
		sSearchResultsVector = new Vector<PDFSearchResult>();
		List<FTS> ret = FTSController.searchInDocument(context, issueId, filter);

		if (ret != null) {
			for (FTS fts : ret) {
				PDFSearchResult pdfSearchResult = new PDFSearchResult();
				pdfSearchResult.setPageNumber(fts.getPageIndex() + 1);
				pdfSearchResult.setLineSnippet(fts.getSnippet());
				pdfSearchResult.setFts(fts);
				sSearchResultsVector.add(pdfSearchResult);
			}
		}
		if (sSearchResultsVector.size() == 0) {
			return null;
		}
		return sSearchResultsVector;
	}

	/**
	 * Sends the versions of the locally stored documents so the server can answer with what
	 * changed.
	 */
	public static JSONObject checkIssuesToDownload(Context context, String custom, boolean checkOnly) {
		return IssuesController.getIssuesToDownload(context, PDFController.getInstance().getDocumentsVersion(context), custom, checkOnly);
	}

	/**
	 * Serializes the version map to JSON, Base64-encodes it and posts it as "data". The URL format
	 * comes from a string resource filled with app id, device id, encoded custom value, platform
	 * name, default locale and app version name. Returns the response, or null on any exception. A
	 * null map sends a null "data" value.
	 */
	private static JSONObject getIssuesToDownload(Context context, HashMap documentsVersion, String custom, boolean checkOnly) {
		try {
			String encoded = null;
			if (documentsVersion != null) {
				JSONObject jsonObject = new JSONObject();
				for (Object objEntry : documentsVersion.entrySet()) {
					Map.Entry<String, Object> entry = (Map.Entry<String, Object>) objEntry;
					jsonObject.put(entry.getKey(), entry.getValue());
				}

				encoded = Base64.encode(jsonObject.toString().getBytes());
			}

			String edicolaVersionString = "";
			if (Common.isTV(context)) {
				edicolaVersionString = "AndroidTV";
			} else {
				edicolaVersionString = "android";
			}


			// checkOnly picks the resource for the check-only request; otherwise the full download
			// request is used.
			int legacyPos = checkOnly ? R.string.check_all_issues : R.string.download_all_issues;

			String url = DataHolder.mBaseUrl + 
					context.getString(legacyPos, DataHolder.mAppId, Common.getDeviceUniqueId(context), (StringUtils.isEmpty(custom) ? "" : URLEncoder.encode(custom, "utf-8")),
						edicolaVersionString, Locale.getDefault(), context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

			Log.d("---URL GET ISSUEs ---", url);

			Map<String, String> params = new HashMap<String, String>();
			params.put("data", encoded);

			JSONObject response;
			response = WebserviceController.getNewInstance().callWebService(url, true, params);

			if (response != null && checkOnly) {
				// Set only in check-only mode with a response. It becomes true when "objects" or
				// "deleted" is positive; for example, objects 0 and deleted 2 gives true, and both
				// missing gives false.
				DataHolder.sIssuesToProcess = response.optInt("objects") > 0 || response.optInt("deleted") > 0 ? true : false;
			}

			// This can only raise the flag. It runs even when the response is null or checkOnly is
			// false.
			if (context.getResources().getBoolean(R.bool.support_attachment_sync)) {
				if (AttachmentsController.getAttachmentsToSync(context) != null || DataHolder.sUseServerAddress) {
					DataHolder.sIssuesToProcess = true;
				}
			}

			return response;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true for an issue with size 0, after trying its cover, and returns false for a null
	 * issue or a failed PDF download. A missing cover does not stop the download. After "DONE",
	 * attachments are handled and the issue is inserted or updated by id, then its text is indexed
	 * again.
	 */
	public static boolean downloadIssue(Context context, Issue issue) {
		boolean success = false;

		PDFController pdfController = PDFController.getInstance();
		
		if (issue != null) {
			Bitmap bitmap = MobileReplicaController.getNewInstance().downloadIssueCover(context, DataHolder.mBaseUrl + 
					issue.getImageUrl(), issue.getLastIssueHash(), true);
			if (bitmap != null) {
				issue.setCover(Common.convertBitmapToByteArray(context, bitmap));
			}
			
			if (issue.getPdfSize() == 0) {
				return true;
			}
			
			// The null listener means no progress is reported for this download.
			String result = pdfController.downloadPDF(context, issue.getPdfUrl(), issue.getPdfFileName(), issue.getPdfSize(), null);
			if (result.equals("DONE")) {
				pdfController.manageDocumentsAttachments(context, issue);
				Issue info = pdfController.getIssueInfo(context, issue.getId());
				if (info == null) {
					pdfController.insertIssue(context, issue);
				} else {
					// On an update, the product title is refreshed across all its issues, and the
					// hash is recorded in mUpdatedIssues for later consumers.
					pdfController.updateIssue(context, issue);
					pdfController.updateIssuesProductTitle(context, issue.getProdTitle(), issue.getProdCode());
					// Old index rows are removed before extractIssueFTS re-indexes the new file,
					// so search results cannot mix both versions.
					FTSController.deleteFromFTS(context, issue.getId());
					DataHolder.mUpdatedIssues.add(issue.getLastIssueHash());
				}
				FTSController.extractIssueFTS(context,issue.getPdfFileName(), issue.getIssueCountry(), issue.getSku(), issue.getSignature(), issue.isOnlyShop(), issue.isReserved());
				success = true;
			} else {
				Log.d("---STRANGE ERROR ---", "-- Error downloading " + result);
				success = false;
			}
		}
		return success;
	}

	/**
	 * Passes a null product object, so only the issue-object branch can run.
	 */
	public static Issue saveFromJsonIntoIssue(Context activity, JSONObject lastIssueProduct, String prodotto, String prodTitle, String prodCrc) {
		return saveFromJsonIntoIssue(activity, null, lastIssueProduct, prodotto, prodTitle, prodCrc);
	}

	/**
	 * Handles two input shapes. A product-list entry (jsonProd, with lastIssueProduct null) is
	 * read through the LAST_ISSUE_* keys, with the date parsed from yyyy-MM-dd. An issue object is
	 * read through the IssueApiKeys keys, and that branch wins when both are given. When both are
	 * null, an empty Issue is returned. A missing key read with getString or getInt throws, and
	 * the method then returns null; missing opt* keys fall back to empty strings or zero.
	 */
	public static Issue saveFromJsonIntoIssue(Context activity, JSONObject jsonProd, JSONObject lastIssueProduct, String prodotto, String prodTitle, String prodCrc) {
		try {
			Issue mIssue = new Issue();

			if (jsonProd != null && lastIssueProduct == null) {
				mIssue.setProdCode(prodotto);
				mIssue.setProdTitle(prodTitle);
				mIssue.setProdCRC(prodCrc);
				mIssue.setProdHash(jsonProd.optString(MRConstants.ProductListApiKeys.PRODUCT_HASH.toString()));
				mIssue.setIssueTitle(jsonProd.getString(MRConstants.ProductListApiKeys.LAST_ISSUE_TITLE.toString()));

				Date date = getDateFromString(jsonProd.getString(MRConstants.ProductListApiKeys.LAST_ISSUE_DATE.toString()));

				mIssue.setIssueDate(date);
				mIssue.setIssueNumber(jsonProd.getString(MRConstants.ProductListApiKeys.LAST_ISSUE_NUMBER.toString()));
				mIssue.setIssueYear(jsonProd.getString(MRConstants.ProductListApiKeys.LAST_ISSUE_YEAR.toString()));

				mIssue.setLastIssueHash(jsonProd.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_HASH.toString()));
				mIssue.setIssueCountry(jsonProd.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_COUNTRY.toString()));
				mIssue.setUri(jsonProd.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_URI.toString()));
				mIssue.setCommands(jsonProd.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_COMMANDS.toString()));
				// A missing render style reads as 0, the first constant. A value outside the enum
				// range throws, so the whole result becomes null.
				mIssue.setRenderStyle(MRConstants.RenderStyle.values()[jsonProd.optInt(MRConstants.ProductListApiKeys.LAST_ISSUE_RENDER_STYLE.toString())]);
				mIssue.setPdfFileName(jsonProd.getString(MRConstants.ProductListApiKeys.LAST_ISSUE_FILENAME.toString()));

				mIssue.setCoverCrc(jsonProd.optString("cover_crc"));

				mIssue.setCategory(jsonProd.getString(MRConstants.ProductListApiKeys.CATEGORY.toString()));

				// The "-1" default tells an absent key apart from a real value; the color is
				// applied only when the resource flag allows server colors.
				String color = jsonProd.optString(MRConstants.ProductListApiKeys.CATEGORY_COLOR.toString(), "-1");
				if (!color.equals("-1") && activity.getResources().getBoolean(R.bool.category_color_from_server)) {
					mIssue.setCategoryColor(color);
				}
				
				String code = jsonProd.optString(MRConstants.ProductListApiKeys.CATEGORY_CODE.toString(), "-1");
				if (!code.equals("-1")) {
					mIssue.setCategoryCode(code);
				}
				
				// optDouble yields NaN for a missing key, which fails the > 0 test and leaves the
				// version unset. A value of 12 gives "1.2". The first format uses US symbols for a
				// fixed form, and the second uses the device locale for display, with a comma
				// separator turned into a dot.
				double issueVersion = jsonProd.optDouble(MRConstants.ProductListApiKeys.LAST_ISSUE_VERSION.toString());
				if (issueVersion > 0) {
					DecimalFormat formatter = new DecimalFormat("#0.0", new DecimalFormatSymbols(new Locale("en", "US")));
					mIssue.setIssueVersion(formatter.format(issueVersion / 10.0).replace(",", "."));

					formatter = new DecimalFormat("#0.0");
					mIssue.setIssueVersionToShow(formatter.format(issueVersion / 10.0).replace(",", "."));
				}
			} else if (lastIssueProduct != null) {
				mIssue.setPdfUrl(lastIssueProduct.optString(MRConstants.IssueApiKeys.DOWNLOAD_URL.toString()));
				mIssue.setProdCode(prodotto);
				mIssue.setProdCRC(prodCrc);
				mIssue.setProdHash(lastIssueProduct.optString(MRConstants.ProductListApiKeys.PRODUCT_HASH.toString()));

				mIssue.setImageUrl(lastIssueProduct.getString(MRConstants.IssueApiKeys.COVER_URL.toString()));
				mIssue.setProdTitle(prodTitle);
				mIssue.setIssueTitle(lastIssueProduct.getString(MRConstants.IssueApiKeys.ISSUE_TITLE.toString()));
				mIssue.setPdfFileName(lastIssueProduct.getString(MRConstants.IssueApiKeys.DOWNLOAD_FILENAME.toString()));
				mIssue.setOrder(lastIssueProduct.getInt(MRConstants.IssueApiKeys.ORDER_INDEX.toString()));

				mIssue.setPdfSize(lastIssueProduct.optInt(MRConstants.IssueApiKeys.DOWNLOAD_SIZE.toString()));
				mIssue.setIssueNumber(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_NUMBER.toString()));
				mIssue.setIssueYear(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_YEAR.toString()));
				mIssue.setIssueTitleSuffix(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_TITLE_SUFFIX.toString()));
				mIssue.setCategory(lastIssueProduct.optString(MRConstants.IssueApiKeys.CATEGORY.toString()));
				// The id is the file name without its extension, so the file name must contain a
				// dot; "abc.pdf" gives "abc".
				mIssue.setId(mIssue.getPdfFileName().substring(0, mIssue.getPdfFileName().lastIndexOf('.')));

				// The timestamp is read as seconds and turned into milliseconds; a missing value
				// gives 0, the epoch.
				Date date = new Date(lastIssueProduct.optLong(MRConstants.IssueApiKeys.ISSUE_TIMESTAMP.toString()) * 1000);
				mIssue.setIssueDate(date);
				mIssue.setSku(lastIssueProduct.optString(MRConstants.IssueApiKeys.SKU.toString()));
				mIssue.setLastIssueHash(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_HASH.toString()));

				// Flag fields count as true only for the integer 1; any other value or a missing
				// key gives false.
				boolean only_shop = lastIssueProduct.optInt("only_shop") == 1 ? true : false;
				mIssue.setOnlyShop(only_shop);
				mIssue.setSignature(lastIssueProduct.optString("signature"));
				mIssue.setAsyncKeyData(lastIssueProduct.optLong(MRConstants.IssueApiKeys.SIGNATURE_END.toString()));

				boolean hasAttachments = lastIssueProduct.optInt(MRConstants.IssueApiKeys.HAS_ATTACHMENTS.toString()) == 1 ? true : false;
				mIssue.setHasAttachments(hasAttachments);

				mIssue.setIssueCountry(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_COUNTRY.toString()));

				boolean reserved = lastIssueProduct.optInt(MRConstants.IssueApiKeys.RESERVED.toString()) == 1 ? true : false;
				mIssue.setReserved(reserved);

				mIssue.setUri(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_URI.toString()));
				mIssue.setCommands(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_COMMANDS.toString()));

				mIssue.setFrontCoverCount(lastIssueProduct.optInt("front_cover_count"));

				boolean isShared = lastIssueProduct.optInt( MRConstants.IssueApiKeys.SHARE.toString()) == 1 ? true : false;
				mIssue.setShare(isShared);

				boolean is360 = lastIssueProduct.optInt(MRConstants.IssueApiKeys.IS_360.toString()) == 1 ? true : false;
				mIssue.setIs360(is360);
				mIssue.setRenderStyle(MRConstants.RenderStyle.values()[lastIssueProduct.optInt( MRConstants.IssueApiKeys.ISSUE_RENDER_STYLE.toString())]);
				mIssue.setBackgroundUrl(lastIssueProduct.optString(MRConstants.IssueApiKeys.BACKGROUND_URL.toString()));
				mIssue.setDescription(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_DESCR.toString()));
				mIssue.setCoverFileName(lastIssueProduct.optString(MRConstants.IssueApiKeys.COVER_FILENAME.toString()));
				mIssue.setArea(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_AREA.toString()));
				mIssue.setAreaId(lastIssueProduct.optInt(MRConstants.IssueApiKeys.ISSUE_AREA_ID.toString()));
				mIssue.setCategoryId(lastIssueProduct.optInt(MRConstants.IssueApiKeys.CATEGORY_ID.toString()));

				mIssue.setCoverCrc(lastIssueProduct.optString("cover_crc"));
				
				// As in the other branch, "-1" marks an absent key; the value is then read again
				// without a default.
				String color = lastIssueProduct.optString(MRConstants.IssueApiKeys.CATEGORY_COLOR.toString(), "-1");
				if (!color.equals("-1") && activity.getResources().getBoolean(R.bool.category_color_from_server)) {
					mIssue.setCategoryColor(lastIssueProduct.optString(MRConstants.IssueApiKeys.CATEGORY_COLOR.toString()));
				}
				
				String code = lastIssueProduct.optString(MRConstants.IssueApiKeys.CATEGORY_CODE.toString(), "-1");
				if (!code.equals("-1")) {
					mIssue.setCategoryCode(lastIssueProduct.optString(MRConstants.IssueApiKeys.CATEGORY_CODE.toString()));
				}
				
				mIssue.setIssueOrder(lastIssueProduct.optString(MRConstants.IssueApiKeys.ISSUE_ORDER.toString()));
				
				// The end date is used as milliseconds directly, unlike the issue timestamp above.
				// Zero or absent leaves no end date.
				if (lastIssueProduct.optLong(MRConstants.IssueApiKeys.PUBLICATION_END_DATE.toString()) > 0) {
					mIssue.setIssueEndDate(new Date(lastIssueProduct.optLong(MRConstants.IssueApiKeys.PUBLICATION_END_DATE.toString())));
				} else {
					mIssue.setIssueEndDate(null);
				}
				
				double issueVersion = lastIssueProduct.optDouble(MRConstants.IssueApiKeys.ISSUE_VERSION.toString());
				if (issueVersion > 0) {
					DecimalFormat formatter = new DecimalFormat("#0.0", new DecimalFormatSymbols(new Locale("en", "US")));
					mIssue.setIssueVersion(formatter.format(issueVersion / 10.0).replace(",", "."));

					formatter = new DecimalFormat("#0.0");
					mIssue.setIssueVersionToShow(formatter.format(issueVersion / 10.0).replace(",", "."));
				}
			}
			return mIssue;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns 0 when the database cannot be opened. Each helper of this kind opens its own adapter
	 * and closes it after one query.
	 */
	public static int getLastOpenedPage(Context context, String issueID) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return 0;
		}
		int res = adapter.getLastOpenedPage(issueID);
		adapter.close();
		return res;
	}

	/**
	 * Returns null when the database cannot be opened.
	 */
	public static Date getLastOpenedDate(Context context, String issueID) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return null;
		}
		Date openDate = IssuesTable.getLastOpenedDate(db, issueID);
		adapter.close();
		return openDate;
	}

	/**
	 * Returns 0 when the database cannot be opened.
	 */
	public static int countProductUnopenedIssues(Context context, String productID) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return 0;
		}
		int res = IssuesTable.countProductUnopenedIssues(db, productID);
		adapter.close();
		return res;
	}

	/**
	 * LIBRARY_LEVELS is read from default preferences, with -1 when it has never been stored.
	 * Returns null when the database cannot be opened.
	 */
	public static Issue[] getLibraryLevel1Issues(Context context, String filter) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return null;
		}

		Issue[] issues = adapter.getLibraryLevel1Issues(PreferenceManager.getDefaultSharedPreferences(context).getInt("LIBRARY_LEVELS", -1), filter);
		adapter.close();
		return issues;
	}

	/**
	 * "all" for lang means no language filter ("-1"). Any other lang is applied only when
	 * category_filter is on. With caching on, a cache file named from area, category and that
	 * value is read first. On a miss, the database result is written back unless it is null.
	 */
	public static Issue[] getLibraryLevel1Issues(Context context, String category, String area, String lang) {
		String categoryToSearch;
		if ("all".equals(lang)) {
			categoryToSearch = "-1";
		} else {
			if (context.getResources().getBoolean(R.bool.category_filter)) {
				categoryToSearch = lang;
			} else {
				categoryToSearch = "-1";
			}
		}

		if (context.getResources().getBoolean(R.bool.enable_library_cache)) {
			// deserializeIssues returns null for a missing or unreadable file, which falls through
			// to the database.
			Issue[] issues = deserializeIssues(getCacheFileName(context, area, category, categoryToSearch));
			if (issues != null) {
				return issues;
			} else {
				issues = getLevel1IssuesFromDb(context, area, category, categoryToSearch);
				if (issues != null) {
					serializeIssues(getCacheFileName(context, area, category, categoryToSearch), issues);
				}
				return issues;
			}
		} else {
			return getLevel1IssuesFromDb(context, area, category, categoryToSearch);
		}
	}

	/**
	 * Besides the level-1 issues, each non-book issue gets the hashes of its product's issues,
	 * queried with the same area, category and lang. getProductIssues must return a non-null array
	 * for those products.
	 */
	private static Issue[] getLevel1IssuesFromDb(Context context, String area, String category, String lang) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return null;
		}

		Issue[] issues = adapter.getLibraryLevel1Issues(PreferenceManager.getDefaultSharedPreferences(context).getInt("LIBRARY_LEVELS", -1), area, category, lang);

		if (issues != null) {
			for (Issue issue : issues) {
				if (!issue.isBook()) {
					issue.setHashChildren(new ArrayList<String>());
					Issue[] children = adapter.getProductIssues(issue.getProdCode(), area, category, lang);
					for (Issue child : children) {
						issue.getHashChildren().add(child.getLastIssueHash());
					}
				}
			}
		}
		adapter.close();
		return issues;
	}

	/**
	 * Cache files are removed only here; getLibraryLevel1Issues reads them back without any age or
	 * version check.
	 */
	static void deleteCache(Context context) {
		if (context.getResources().getBoolean(R.bool.enable_library_cache)) {
			Common.removeDirectory(new File(context.getCacheDir().getAbsolutePath() + File.separator + "Issues"));
		}
	}

	/**
	 * Returns null when the database cannot be opened.
	 */
	static HashMap<String, Long> getIssuesSyncDate(Context context) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return null;
		}
		HashMap<String, Long> syncDate = adapter.getIssuesSyncDate();
		adapter.close();
		return syncDate;
	}

	/**
	 * Does nothing when the database cannot be opened.
	 */
	static void updateLastSyncDate(Context context, String issueId, long timestamp) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return;
		}
		adapter.updateLastSyncDate(issueId, timestamp);
		adapter.close();
	}

	/**
	 * Returns 0 when the database cannot be opened.
	 */
	public static long getMaxLastSyncDate(Context context) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return 0;
		}
		long maxSyncDate = adapter.getMaxLastSyncDate();
		adapter.close();
		return maxSyncDate;
	}

	/**
	 * Creates the folder on demand. Area "3" with "-1" for both category and lang gives
	 * ".../Issues/3_-1_-1.cache".
	 */
	private static String getCacheFileName(Context context, String area, String category, String lang) {
		String Issues = context.getCacheDir().getAbsolutePath() + File.separator + "Issues";
		File mFolderFile = new File(Issues);
		if (!mFolderFile.exists()) {
			mFolderFile.mkdirs();
		}
		return Issues + File.separator + area + "_" + category + "_" + lang + ".cache";
	}

	/**
	 * Writes the whole array with Java serialization, so Issue and everything it holds must be
	 * serializable. Failures are swallowed, and the caller still returns the array it already has.
	 */
	private static void serializeIssues(String file, Issue[] issues) {
		try {
			File f = new File(file);
			FileOutputStream fos = new FileOutputStream(f);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(issues);
				oos.flush();
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Any failure, including a missing file or a class mismatch, yields null.
	 */
	private static Issue[] deserializeIssues(String file) {
		Issue[] result = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				result = (Issue[]) ois.readObject();
				ois.close();
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return result;
	}

	/**
	 * A factory reset is a logout with reset passed on to PDFController.deleteAll.
	 */
	public static void applyFactoryReset(Context context) {
		logoutUser(context, true);
	}

	/**
	 * Returns null when the database cannot be opened.
	 */
	public static String getProductCRC(Context context, String productCode) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return null;
		}
		String crc = adapter.getProductCRC(productCode);
		adapter.close();
		return crc;
	}

	/**
	 * Does nothing when the database cannot be opened.
	 */
	public static void updateIssuesProductInfo(Context context, String productTitle, String productCode, String crc, String category, String categoryCode, String categoryColor) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return;
		}

		adapter.updateIssuesProductInfo(productCode, productTitle, crc, category, categoryCode, categoryColor);
		adapter.close();
	}

	/**
	 * Parses yyyy-MM-dd in the default locale and returns null when the text does not match. A
	 * null argument throws out of this method instead.
	 */
	private static Date getDateFromString(String dateString) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			return dateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false when the database cannot be opened.
	 */
	public static boolean isProductHashHandled(Context context, String hash) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return false;
		}
		boolean res = adapter.isProductHashHandled(hash);
		adapter.close();
		return res;
	}

	/**
	 * Does nothing when the database cannot be opened.
	 */
	public static void updateIssuesProductHash(Context context, String oldHash, String newHash) {
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db == null) {
			return;
		}
		adapter.updateIssuesProductHash(oldHash, newHash);
		adapter.close();
	}

	/**
	 * The code is tried first as an issue hash and then as a product code. No match clears
	 * sJumpOpenQRValidation and returns false. One product issue is opened directly. Several
	 * issues are put into the library with the QR filter flag set, and the listener is asked to
	 * show them. True is returned in every other case, even when a null listener means nothing is
	 * opened.
	 */
	public static boolean handleOpenFilter(Context context, String code, Callbacks.FragmentNavigationListener listener) {
		Issue issue = PDFController.getInstance().getIssueByHash(context, code);
		PDFUtils.sJumpOpenQRValidation = true;
		if (issue != null) { // issue found by hash
			OpenPDF(context, code, null, issue);
		} else {
			Issue[] productIssues = PDFController.getInstance().getProductIssues(context, code, "-1", "-1", "-1");
			if (productIssues == null || productIssues.length == 0) {
				PDFUtils.sJumpOpenQRValidation = false;
				return false;
			} else if (productIssues.length == 1) {
				// issueId is ignored here because the issue is passed in directly.
				OpenPDF(context, code, null, productIssues[0]);
			} else if (listener != null) {
				// Show local products having code "code"
				PDFUtils.sFilterQRCollection = true;
				DataHolder.mLibraryIssues = productIssues;
				listener.onGoToLibrarySection(code);
			}
		}
		return true;
	}

	/**
	 * Uses the given issue, or looks one up by id when it is null; an unknown id does nothing. The
	 * document path is the app PDF folder plus the file name. CheckIssueVersionTask gets the
	 * issue, that path and the start page: the full-text hit's page index, or -1 when there is no
	 * hit. Exceptions are printed and swallowed.
	 */
	public static void OpenPDF(Context context, String issueId, FTS fts, Issue issue) {
		try {
			PDFController pdfController = PDFController.getInstance();

			if (issue == null) {
				issue = pdfController.getIssueInfo(context, issueId);
			}

			if (issue != null) {

				String mDocumentPath = PDFController.getInstance().getAppPdfFolderPath(context, issue.getPdfFileName()) + issue.getPdfFileName();
				CheckIssueVersionTask task = new CheckIssueVersionTask(context);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue, mDocumentPath, fts != null ? fts.getPageIndex() : -1, 0, 0, false, null, null, fts);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
