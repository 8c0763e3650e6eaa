/*
 * Resolves and holds the server address, logs the user in, and loads the catalogue of products and
 * the issues of a product into the static fields of DataHolder, where screens read them.
 * activateApp stores the address returned by the activation service in
 * DataHolder.sBaseExternalUrl. validateServerAddress then copies it, or a working configured
 * address, into DataHolder.mBaseUrl, which every later web call uses as its prefix. verifyLogin
 * sets DataHolder.mSessionKey, which later calls add to their URLs. The class also stores
 * credentials and login expiry, syncs in-app purchases, filters products by store data, and keeps
 * covers and device records in the local database.
 */
package it.gear.mobilereplica.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;

import it.gear.inappmanager.Base64;
import it.gear.inappmanager.Purchase;
import it.gear.inappmanager.SkuDetails;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.WebLoginActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.model.DeviceStatus;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.ProductCover;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.DeviceStatusTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.utils.AESCrypto;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No instance fields are declared, so the single instance only groups the methods. All mutable
 * state is static, either here or in DataHolder.
 */
public class MobileReplicaController {

	/**
	 * Created by the first getNewInstance call and returned by every later call.
	 */
	private static MobileReplicaController newInstance;

	public static boolean enableWiFiSync = false;
	/**
	 * Never filled by this class itself; it is only written and read through the two static
	 * accessors at the end.
	 */
	private static Vector<Product> edicolaProductsBackup;

	private MobileReplicaController() {
	}

	/**
	 * Returns the shared instance. It is created lazily on the first call, and later calls do not
	 * create a new one despite the method's name.
	 */
	public static MobileReplicaController getNewInstance() {
		if (newInstance == null) {
			newInstance = new MobileReplicaController();
		}
		return newInstance;
	}

	/**
	 * Runs only while DataHolder.mBaseUrl is still empty. Its result goes into
	 * DataHolder.sBaseExternalUrl and the BaseUrl config row, not into mBaseUrl.
	 * validateServerAddress has to run afterwards to make the address active. Every exception is
	 * caught and printed, so a failed activation leaves the earlier external URL in place.
	 */
	public void activateApp(Context context) {
		try {
			// Once validateServerAddress has set mBaseUrl, activation is skipped on every later
			// call in the same process.
			if (StringUtils.isEmpty(DataHolder.mBaseUrl)) {
				DataHolder.mAppId = context.getPackageName();

				String token = "";
				// The debuggable flag is set on debug builds, so those builds send the test
				// activation token instead of the release one.
				if ((context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					token = context.getString(R.string.activation_token_test);
				} else {
					token = context.getString(R.string.activation_token);
				}

				// The activation URL template holds a "§" placeholder that is replaced by the
				// token, and the package name is appended at the end. For example, the template
				// "A§B" with token "t" and app id "p" becomes "AtBp".
				String url = context.getString(R.string.activation_url).replace("§",
						token)
						+ DataHolder.mAppId;

				// A null stream leaves result empty, and the code below treats that the same as a
				// "ko" answer.
				InputStream is = WebserviceController.getNewInstance()
						.returnInStream(url);

				String result = "";
				if (is != null) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line;
					// Lines are joined with "\n". Reading stops at end of stream or as soon as the
					// reader has no more data ready, so only text already received is kept.
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
						if (!reader.ready()) {
							break;
						}
					}
					is.close();
					result = sb.toString();
				}

				// The database is opened here and closed on every path below, including the early
				// return.
				MRDBAdapter myDbHelper = new MRDBAdapter();
				myDbHelper.createOrOpenDB(context);
				String baseUrl = myDbHelper.getBaseUrl();

				// Empty text or "ko" (trimmed, any case) means activation failed. With no stored
				// address, there is nothing to fall back on, so the method leaves sBaseExternalUrl
				// unchanged and returns.
				if (StringUtils.isEmpty(baseUrl) && (StringUtils.isEmpty(result) || result.trim().toLowerCase(Locale.getDefault()).equals("ko"))) {
					/**
					 * web services attivazione non risponde e baseUrl non
					 * ancora inizializzato
					 */
					myDbHelper.close();
					return;
				}

				if (StringUtils.isEmpty(baseUrl) && StringUtils.isNotEmpty(result) && !result.trim().toLowerCase(Locale.getDefault()).equals("ko")) {
					/**
					 * non si è mai attivato oppure non si è attivato con una
					 * baseUrl e quindi vuole dire che si è attivato l'app
					 * mostrandogli un catalogo e quindi devo far vedere gli
					 * stessi prodotti
					 */

					String newBaseUrl = StringUtils.substringAfter(result.trim(), ">");
					DataHolder.sBaseExternalUrl = newBaseUrl;
					myDbHelper.insertConfigValue("Token", token);

					// The address is stored AES-encrypted when Common.encryptAES succeeds, and in
					// plain text when it returns null.
					String finalBaseURL = Common.encryptAES(newBaseUrl
							.getBytes());
					if (finalBaseURL != null) {
						myDbHelper.insertConfigValue(
								"BaseUrl", finalBaseURL);
					} else {
						myDbHelper.insertConfigValue(
								"BaseUrl", newBaseUrl);
					}

				} else if (StringUtils.isNotEmpty(baseUrl) && StringUtils.isNotEmpty(result) && !result.trim().toLowerCase(Locale.getDefault()).equals("ko")) {
					/**
					 * hai un baseUrl
					 */

					/**
					 * web services attivazione risponde Ok. Si copre per un
					 * eventuale cambio di baseUrl
					 */
					String newBaseUrl = StringUtils.substringAfter(result.trim(), ">");

					// The external URL is refreshed on every successful answer, even when it
					// equals the stored one.
					DataHolder.sBaseExternalUrl = newBaseUrl;

					// The stored row is replaced only when the server sends a different address.
					// The old value is re-encrypted so the delete matches the encrypted row, and
					// the plain value is used when encryption gives an empty result.
					if (!newBaseUrl.equals(baseUrl)) {
						String baseUrlEncrypted = Common.encryptAES(baseUrl.getBytes());
						if (StringUtils.isNotEmpty(baseUrlEncrypted)) {
							myDbHelper.deleteBaseUrl(baseUrlEncrypted);
						} else {
							myDbHelper.deleteBaseUrl(baseUrl);
						}

						String finalBaseURL = Common.encryptAES(newBaseUrl.getBytes());
						if (finalBaseURL != null) {
							myDbHelper.insertConfigValue("BaseUrl", finalBaseURL);
						} else {
							myDbHelper.insertConfigValue("BaseUrl", newBaseUrl);
						}
					}
				} else if (StringUtils.isNotEmpty(baseUrl) && (StringUtils.isEmpty(result) || result.trim().toLowerCase(Locale.getDefault()).equals("ko"))) {
					// The activation service failed, but an address was stored earlier, so that
					// stored address is used for this run.
					DataHolder.sBaseExternalUrl = baseUrl;
				}
				myDbHelper.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides which address becomes DataHolder.mBaseUrl. A locally configured server is tried only
	 * when the config flag is on and an industrial device is connected. Otherwise, or if the probe
	 * fails, the external address from activateApp is used. That means activateApp must run first,
	 * or mBaseUrl gets whatever sBaseExternalUrl held before.
	 */
	public void validateServerAddress(Context context) {
		if (context.getResources().getBoolean(R.bool.enable_server_address_config) && SettingsController.isIndustrialDeviceConnected(context)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String serverAddress = preferences.getString(context.getString(R.string.pref_ip_address), "");
			if (StringUtils.isNotEmpty(serverAddress)) {
				if (serverAddress.equals("0.0.0.0")) {
					serverAddress = "server.example";
				}
				// The probe calls the validate_session endpoint with an empty username and the
				// current session key, or the literal "null" when no session exists.
				String url = "https://" + serverAddress + "/web/index.php/api/"
						+ context.getString(R.string.validate_session, "", StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : DataHolder.mSessionKey);
				// URLEncoder turns spaces into "+". Replacing "+" with "%20" makes them read as
				// spaces in the path. The same replace appears on most URLs in this class.
				JSONObject jsonObjResponse = WebserviceController.getNewInstance().callWebService(url.replace("+", "%20"), true);
				// optInt returns 0 when error_code is missing, so any reply without a negative
				// error code accepts the server.
				if (jsonObjResponse != null && jsonObjResponse.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) >= 0) {
					DataHolder.sUseServerAddress = true;
					DataHolder.mBaseUrl = "https://" + serverAddress + "/web/index.php/api/";
					return;
				}
			}
		}

		// Reached when the feature is off, no address is saved, or the probe got no reply or a
		// negative code.
		DataHolder.sUseServerAddress = false;
		DataHolder.mBaseUrl = DataHolder.sBaseExternalUrl;
	}

	/**
	 * Returns "" on success, or a message to show. The session key and the deleted-user and
	 * wrong-password flags are reset first, so a failed attempt always leaves no session. On
	 * success, the token becomes the session key and the previous user name is kept in mOldUser.
	 */
	public String verifyLogin(Context context, String username, String password) {
		try {
			String url;
            DataHolder.mSessionKey = "";
			DataHolder.sUserDeletedDisabled = false;
            DataHolder.mWrongPasswordDetected = false;
			// In base-login mode, the fixed prefix is followed by the URL-encoded base URL. Then
			// "£" is replaced by the encoded username and "§" by the encoded password. For
			// example, "a b" becomes "a+b" here and "a%20b" after the replace at the call.
			if (context.getResources().getBoolean(R.bool.use_base_login)) {
				url = MRConstants.BASE_LOGIN_VERIFY
						+ URLEncoder.encode(DataHolder.mBaseUrl, "utf-8");
				url = url
						.replace(
								"£",
								StringUtils.isEmpty(username) ? "" : URLEncoder
										.encode(username, "utf-8"))
						.replace(
								"§",
								StringUtils.isEmpty(password) ? "" : URLEncoder
										.encode(password, "utf-8"));
            } else if (context.getResources().getBoolean(R.bool.sync_user_device) && !TextUtils.isEmpty(username)) {
				// In device-sync mode, a JSON "add" record for this device is built. The device
				// name comes from the Bluetooth adapter's name, or from Build.MODEL when there is
				// no adapter. The record is sent Base64-encoded as the last template argument.
				JSONObject syncObj = new JSONObject();
				syncObj.put("action", "add");
				syncObj.put("userId",
						URLEncoder.encode(username, "utf-8"));
				syncObj.put("platform",
						"android");
				syncObj.put("uuid",
						Common.getDeviceUniqueId(context));
				syncObj.put("deviceName",
						BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getName() : Build.MODEL);

				// Arguments are passed in the order the verify_login_device template expects:
				// encoded username, encoded password, the URL-encoded Base64 of the base URL, and
				// the Base64 of the device record.
				url = "" + DataHolder.mBaseUrl
						+ context.getString(
								R.string.verify_login_device,
								StringUtils.isEmpty(username) ? "" : URLEncoder
										.encode(username, "utf-8"),
								StringUtils.isEmpty(password) ? "" : URLEncoder
										.encode(password, "utf-8"), URLEncoder
										.encode(Base64.encode(DataHolder.mBaseUrl.getBytes()),
												"utf-8"), Base64.encode(syncObj.toString()
										.getBytes()));

			} else {
				// The plain login has the same three arguments without the device record.
				url = "" + DataHolder.mBaseUrl
						+ context.getString(
								R.string.verify_login,
								StringUtils.isEmpty(username) ? "" : URLEncoder
										.encode(username, "utf-8"),
								StringUtils.isEmpty(password) ? "" : URLEncoder
										.encode(password, "utf-8"), URLEncoder
										.encode(Base64.encode(DataHolder.mBaseUrl.getBytes()),
												"utf-8"));
			}

			JSONObject jsonObjResponse = WebserviceController.getNewInstance()
					.callWebService(url.replace("+", "%20"), true);

			// A null reply from the web service gives the generic error text, and the session key
			// stays empty.
			if (jsonObjResponse == null) {
				return context.getString(R.string.operation_error);
			}
			// A present, nonzero error_code is mapped to a string resource through
			// Common.getErrorDescr. A result of -1 means there is no mapping, so the server's own
			// error_description is returned instead. The level-1 and level-2 loaders repeat this
			// rule.
			if (!jsonObjResponse.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString())
					&& jsonObjResponse
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) != 0) {
				int error = jsonObjResponse
						.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString());

				int error_descr = Common.getErrorDescr(error);
				if (error_descr == -1) {
					return jsonObjResponse
							.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION
									.toString());
				} else {
					return context.getString(error_descr);
				}
			}

			// optString gives "" when the token is missing, so a success reply without a token
			// still leaves no session key.
			DataHolder.mSessionKey = jsonObjResponse
					.optString("token");
			DataHolder.mOldUser = DataHolder.mUser;
			DataHolder.mUser = username;
			return "";

		} catch (Exception e) {
			// Any exception, including encoding or JSON errors, ends in the generic error text
			// with the session key still empty.
			return context.getString(R.string.operation_error);
		}
	}

	/**
	 * Loads the first-level catalogue. It builds one of four URL forms, fetches the product list,
	 * saves the share and library-level settings, and rebuilds either the search list or the main
	 * product list from the "subscriptions" array. Each product's store entries, search metadata,
	 * download state and cover CRC are handled as it is read. Returns "" on success or a message
	 * to show.
	 */
	public String getEdioclaLevel1Products(Context context, String lastUpdate,
			String serchingText) {
		try {

			// 0 marks an industrial device and 1 any other device. Only the new-API timestamped
			// template receives this value.
			int deviceType = DeviceStatController
					.isIndustrialDevice(context) ? 0 : 1;

			String platform = "android";

			// The platform value changes only for TV devices.
			if (Common.isTV(context)) {
				platform = "AndroidTV";
			}
			
			String areaCod = AreaCategoryController.getSavedArea(context);
			String categoryCod = AreaCategoryController.getSavedCategory(context);

			String url;
			// The async_key variants add System.currentTimeMillis() as an argument. The new_api
			// variants pass the saved language and the search text, or "null" when there is none.
			// The old API variants pass the COUNTRY_FILTER preference instead, defaulting to
			// "all".
			if (context.getResources().getBoolean(R.bool.async_key)) {
				
				if (context.getResources().getBoolean(R.bool.new_api)) {

					// Argument order must match the placeholders of the product_list_date_new_api
					// template. Area and category codes come from the values saved by
					// AreaCategoryController.
					url = ""
							+ DataHolder.mBaseUrl
							+ context.getString(
									R.string.product_list_date_new_api,
									DataHolder.mAppId,
									StringUtils.isEmpty(lastUpdate) ? ""
											: URLEncoder.encode(lastUpdate,
													"utf-8"),
									StringUtils.isEmpty(DataHolder.mSessionKey) ? ""
											: URLEncoder.encode(
													DataHolder.mSessionKey,
													"utf-8"),
									platform,
									Common.getDeviceUniqueId(context),
									System.currentTimeMillis(),
									context.getPackageManager().getPackageInfo(
											context.getPackageName(), 0).versionName,
									LanguageController
											.getSavedLanguage(context),
									Locale.getDefault(),
									StringUtils.isEmpty(serchingText) ? "null"
											: serchingText, deviceType,
											areaCod, categoryCod);

					// When a beacon id is known, "/beacon/<id>" is appended after the template.
					if (StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
						url = url + "/beacon/" + DataHolder.sBeaconId;
					}
				} else {
					/*old api*/
					url = ""
							+ DataHolder.mBaseUrl
							+ context.getString(
									R.string.product_list_date,
									DataHolder.mAppId,
									StringUtils.isEmpty(lastUpdate) ? ""
											: URLEncoder.encode(lastUpdate,
													"utf-8"),
									StringUtils.isEmpty(DataHolder.mSessionKey) ? ""
											: URLEncoder.encode(
													DataHolder.mSessionKey,
													"utf-8"),
									platform,
									Common.getDeviceUniqueId(context),
									System.currentTimeMillis(),
									context.getPackageManager().getPackageInfo(
											context.getPackageName(), 0).versionName,
											context.getSharedPreferences(
													context.getString(R.string.shared_pref_name),
													Context.MODE_PRIVATE).getString(
													"COUNTRY_FILTER",
															"all"),
									Locale.getDefault());
				}
				

			} else {
				
				// The non-timestamped forms carry neither the timestamp nor, for the new API, the
				// device type, area or category.
				if (context.getResources().getBoolean(R.bool.new_api)) {
					
					url = ""
							+ DataHolder.mBaseUrl
							+ context.getString(
									R.string.product_list_new_api,
									DataHolder.mAppId,
									StringUtils.isEmpty(lastUpdate) ? ""
											: URLEncoder.encode(lastUpdate,
													"utf-8"),
									StringUtils.isEmpty(DataHolder.mSessionKey) ? ""
											: URLEncoder.encode(
													DataHolder.mSessionKey,
													"utf-8"),
									platform,
									Common.getDeviceUniqueId(context),
									context.getPackageManager().getPackageInfo(
											context.getPackageName(), 0).versionName,
											LanguageController
											.getSavedLanguage(context),
									Locale.getDefault(),
									StringUtils.isEmpty(serchingText) ? "null"
											: serchingText);

					
				} else {
					/*old api*/
					url = ""
							+ DataHolder.mBaseUrl
							+ context.getString(
									R.string.product_list,
									DataHolder.mAppId,
									StringUtils.isEmpty(lastUpdate) ? ""
											: URLEncoder.encode(lastUpdate,
													"utf-8"),
									StringUtils.isEmpty(DataHolder.mSessionKey) ? ""
											: URLEncoder.encode(
													DataHolder.mSessionKey,
													"utf-8"),
									platform,
									Common.getDeviceUniqueId(context),
									context.getPackageManager().getPackageInfo(
											context.getPackageName(), 0).versionName,
									context.getSharedPreferences(
											context.getString(R.string.shared_pref_name),
											Context.MODE_PRIVATE).getString(
													"COUNTRY_FILTER",
													"all"),
													Locale.getDefault());
				}
				
				
			}

			// With in-app purchases enabled, the purchase and expiry dates of the package's
			// ".test.1a" product are read from the database and appended in milliseconds. A
			// missing record gives 0, for example "/purchaseDate/0/expireDate/0".
			if (context.getResources().getBoolean(
					R.bool.enable_inapp_purchase)) {

				String productId = context.getPackageName() + ".test.1a";
				Date purchaseDate = getSubscriptionPurchaseDate(context,
						productId);
				long purchaseDateToMilliseconds = 0;
				if (purchaseDate != null) {
					purchaseDateToMilliseconds = purchaseDate.getTime();
				}
				Date expireDate = getSubscriptionExpireDate(context,
						productId);
				long expireDateToMilliseconds = 0;
				if (expireDate != null) {
					expireDateToMilliseconds = expireDate.getTime();
				}
				url += "/purchaseDate/" + purchaseDateToMilliseconds
						+ "/expireDate" + "/" + expireDateToMilliseconds;
			}

			// the session key is masked in the log
			Log.d("--++++--url--++++-- ", StringUtils.isEmpty(DataHolder.mSessionKey) ? url
					: url.replace(URLEncoder.encode(DataHolder.mSessionKey, "utf-8"), "***"));

			// Called with the same "+" to "%20" replacement as the other URLs. The log line above
			// hides the encoded session key.
			JSONObject jsonObjResponse = WebserviceController.getNewInstance()
					.callWebService(url.replace("+", "%20"), true);

			// With no reply, the product vectors are not touched and keep their previous contents.
			if (jsonObjResponse == null) {
				Log.d("MobileReplica", "ATTENZIONE, errore requireBooksData");
				return context.getString(R.string.operation_error);
			}
			if (!jsonObjResponse.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString())
					&& jsonObjResponse
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) != 0) {
				int error = jsonObjResponse
						.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString());

				int error_descr = Common.getErrorDescr(error);
				if (error_descr == -1) {
					return jsonObjResponse
							.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION
									.toString());
				} else {
					return context.getString(error_descr);
				}
			}

			// The PDF share setting is saved only when the reply contains it. Otherwise the stored
			// value is kept.
			if (!jsonObjResponse
					.isNull(MRConstants.ProductListApiKeys.SHARE_STATUS
							.toString())) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				sp.edit()
						.putBoolean("ENABLE_PDF_SHARE",
								jsonObjResponse
										.optBoolean(MRConstants.ProductListApiKeys.SHARE_STATUS
												.toString())).commit();
			}

			// The library level count is saved under the same rule: only when the key is present.
			if (!jsonObjResponse
					.isNull("library_levels")) {
				int library_levels = jsonObjResponse
						.optInt("library_levels");
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				sp.edit()
						.putInt("LIBRARY_LEVELS",
								library_levels).commit();
			}

			// getJSONArray throws when "subscriptions" is missing. That happens before any vector
			// is replaced, so the old lists survive and the generic error is returned.
			JSONArray jsonArrProducts = jsonObjResponse
					.getJSONArray(MRConstants.ProductListApiKeys.SUBSCRIPTIONS
							.toString());
			int productCount = jsonArrProducts.length();

			// A search reply (search text present, not a call-based search) goes into
			// mSearchProducts. Anything else replaces mEdicolaProducts. The same test at the end
			// of the loop adds each product to the vector created here.
			if (StringUtils.isNotEmpty(serchingText)
					&& !DataHolder.isSearchingWithCall) {
				DataHolder.mSearchProducts = new Vector<Product>();
			} else {
				DataHolder.mEdicolaProducts = new Vector<Product>();
			}
			// Both id lists are reused and emptied on every load. They are then filled below with
			// the store ids whose status is not "active".
			if (DataHolder.mServerProductIds == null) {
				DataHolder.mServerProductIds = new ArrayList<String>();
			}
			DataHolder.mServerProductIds.clear();
			if (DataHolder.mServerProdIdsDur == null) {
				DataHolder.mServerProdIdsDur = new ArrayList<String>();
			}
			DataHolder.mServerProdIdsDur.clear();
			
			// init metaData here only if it's enabled
			if (context.getResources().getBoolean(R.bool.enable_search)){
				// ricreo metadata
				DataHolder.mMetaData = null;
				// The metadata vector is rebuilt only when search is enabled. With search off, the
				// previous contents stay.
				DataHolder.mMetaData = new Vector<HashMap<String, String>>();
			}
			
			for (int i = 0; i < productCount; i++) {
				// getString is used for product code, title, cover URL and cover file name, so a
				// product missing any of them aborts the whole load with the generic error. The
				// optString and optInt fields default to "" and 0.
				JSONObject jsonObjProduct = (JSONObject) jsonArrProducts.get(i);
				Product product = new Product();

				product.setProductCode(jsonObjProduct
						.getString(MRConstants.ProductListApiKeys.PRODUCT_CODE
								.toString()));
				product.setProductTitle(jsonObjProduct
						.getString(MRConstants.ProductListApiKeys.PRODUCT_TITLE
								.toString()));
				product.setIssuesUrl(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.ISSUES_URL
								.toString()));
				product.setImageUrl(jsonObjProduct
						.getString(MRConstants.ProductListApiKeys.COVER_URL
								.toString()));

				product.setType(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.TYPE
								.toString()));
				product.setStoreTitle(jsonObjProduct
						.optString("store_title"));

				product.setDescription(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.LAST_ISSUE_DESCR
								.toString()));
				product.setCategory(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.CATEGORY
								.toString()));
				product.setIssuesCount(jsonObjProduct
						.optInt(MRConstants.ProductListApiKeys.ISSUES_COUNT
								.toString()));
				product.setStatus(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.STATUS
								.toString()));
				product.setDownloadSize(jsonObjProduct
						.optInt(MRConstants.ProductListApiKeys.DOWNLOAD_SIZE
								.toString()));
				product.setOnlyShop(jsonObjProduct.optInt("only_shop"));
				// The product counts as 360 only when the value is exactly 1.
				product.setIs360((jsonObjProduct
						.optInt(MRConstants.ProductListApiKeys.IS_360.toString()) == 1) ? true
						: false);

				// The server value is used as an index into the RenderStyle constants. A missing
				// key gives optInt's 0, which selects the first constant.
				product.setRenderStyle(MRConstants.RenderStyle.values()[jsonObjProduct
						.optInt(MRConstants.ProductListApiKeys.LAST_ISSUE_RENDER_STYLE
								.toString())]);
				product.setBackgroundUrl(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.BACKGROUND_URL
								.toString()));
				product.setCoverFileName(jsonObjProduct
						.getString(MRConstants.ProductListApiKeys.COVER_FILENAME
								.toString()));
				product.setCoverCrc(jsonObjProduct.optString("cover_crc"));
				product.setCrc(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.PRODUCT_CRC
								.toString()));
				product.setHash(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.PRODUCT_HASH
								.toString()));
				product.setFolderBackgroundUrl(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.FOLDER_BACKGROUND_URL
								.toString()));
				product.setFolderBackgroundColor(jsonObjProduct
						.optString(MRConstants.ProductListApiKeys.FOLDER_BACKGROUND_COLOR
								.toString()));

				// The category colour is required from the server only when this flag is on.
				if (context.getResources().getBoolean(
						R.bool.category_color_from_server)) {
					product.setCategoryColor(jsonObjProduct
							.getString(MRConstants.ProductListApiKeys.CATEGORY_COLOR
									.toString()));
				}

				// Spaces in the category code become underscores, so "Home Decor" becomes
				// "Home_Decor".
				product.setCategoryCode(jsonObjProduct
						.optString(
								MRConstants.ProductListApiKeys.CATEGORY_CODE
										.toString()).replace(" ", "_"));

				JSONObject jsonObjLastIssue = jsonObjProduct
						.optJSONObject(MRConstants.ProductListApiKeys.LAST_ISSUE
								.toString());
				product.setLastIssue(IssuesController.saveFromJsonIntoIssue(
						context, jsonObjProduct, jsonObjLastIssue,
						product.getProductCode(), product.getProductTitle(),
						product.getCrc()));

				// store_info is optional. Without it, the product keeps whatever store list it was
				// created with.
				JSONArray jsonArrStoreInfos = jsonObjProduct
						.optJSONArray("store_info");

				if (jsonArrStoreInfos != null) {
					List<StoreInfo> storelist = new ArrayList<StoreInfo>();
					for (int k = 0; k < jsonArrStoreInfos.length(); k++) {
						JSONObject jsonObjStores = (JSONObject) jsonArrStoreInfos
								.get(k);
						StoreInfo store = new StoreInfo();
						store.setSubscriptionDays(jsonObjStores
								.getInt("subscription_days"));
						store.setStorePrice(jsonObjStores
								.getString("store_price"));
						store.setStoreProductId(jsonObjStores
								.getString("store_prod_id"));

						// optString returns "" rather than null for a missing key. So any status
						// other than exactly "active", including a missing one, puts the id into
						// both lists. The second list holds entries like "sub.month§30", with the
						// id and the day count joined by "§"; handleRestoredPurchaseInfo later
						// splits them.
						if (jsonObjStores.optString("status") != null
								&& !jsonObjStores.optString("status").equals(
										"active")) {
							DataHolder.mServerProductIds.add(jsonObjStores
									.getString("store_prod_id"));
							DataHolder.mServerProdIdsDur.add(jsonObjStores
									.getString("store_prod_id") + "§" + store.getSubscriptionDays());
						}
						store.setPurchaseUrl(jsonObjStores
								.optString("purchase_url"));
						storelist.add(store);
					}
					product.setStoreInfos(storelist);
				}

				// aggiunta metadata per la ricerca
				// se abilitata, imposta i valori nel
				// vector DataHolder.mMetaData di questa tipologia
				// 	"{"title":"The Apple Blog","0":"The Apple Blog","subtitle":"Sottotitolo","1":"Sottotitolo","2":"bodo","3":"eccetera","4":"parole chiave","5":"Apple","6":"apple blog"}"
				if (context.getResources().getBoolean(R.bool.enable_search)){
					// Each meta_data object is copied key by key into a string map. All products'
					// maps go into the one shared mMetaData vector, without any link to the
					// product object.
					JSONArray jsonArrMetaData = jsonObjProduct.optJSONArray("meta_data");
					if(jsonArrMetaData != null){
						for (int l = 0; l < jsonArrMetaData.length(); l++) {
							JSONObject additionalInfo = (JSONObject) jsonArrMetaData.get(l);
							HashMap<String,String> productInfo = new HashMap<String,String>();
							Iterator<String> iter = additionalInfo.keys();
							while (iter.hasNext()) {
								String key = iter.next();
								String value = additionalInfo.getString(key);
								productInfo.put(key, value);
							}
							DataHolder.mMetaData.add(productInfo);
						}
					}
				}
				
				Issue lastIssue = null;
				// Only single-issue products are checked for a local copy. The last issue's file
				// name without its extension is the id passed to getIssueInfo; for example,
				// "abc123.pdf" gives "abc123". When a local copy is found, the product is marked
				// downloaded and the installed issue becomes its details.
				if (product.getIssuesCount() == 1) {
					lastIssue = PDFController
							.getInstance()
							.getIssueInfo(
									context,
									jsonObjProduct
											.optString(
													MRConstants.ProductListApiKeys.LAST_ISSUE_FILENAME
															.toString())
											.substring(
													0,
													jsonObjProduct
															.optString(
																	MRConstants.ProductListApiKeys.LAST_ISSUE_FILENAME
																			.toString())
															.lastIndexOf('.')));
					if (lastIssue != null) {
						product.setDownloaded(true);
						lastIssue.setAlreadyDownloaded(true);
						product.setProductDetails(lastIssue);
					}
				}

				// When issue details are loaded at this level, last_issue is read with
				// getJSONObject and so becomes required. The downloaded flag follows the local
				// lookup above, so it can only be true for installed single-issue products. These
				// details replace any set at the earlier step.
				if (context.getResources().getBoolean(
						R.bool.load_issue_first_level)) {
					Issue productDetails = IssuesController
							.saveFromJsonIntoIssue(context,
									jsonObjProduct
											.getJSONObject("last_issue"),
									jsonObjProduct
											.optString(MRConstants.ProductListApiKeys.PRODUCT_CODE
													.toString()),
									jsonObjProduct
											.optString(MRConstants.ProductListApiKeys.PRODUCT_TITLE
													.toString()),
									product.getCrc());
					if (lastIssue != null) {
						product.setDownloaded(true);
						productDetails.setAlreadyDownloaded(true);
					} else {
						product.setDownloaded(false);
						productDetails.setAlreadyDownloaded(false);
					}
					product.setProductDetails(productDetails);
				}

				// check if product need to delete cover file
				validateProductCRC(context, product);

				// The product hash is written only the first time the product code is seen. After
				// that, isProductHashHandled returns true and the stored hash is left alone.
				if (!IssuesController.isProductHashHandled(context,
						product.getProductCode())) {
					IssuesController.updateIssuesProductHash(context,
							product.getHash(), product.getProductCode());
				}

				if (StringUtils.isNotEmpty(serchingText)
						&& !DataHolder.isSearchingWithCall) {
					DataHolder.mSearchProducts.add(product);
				} else {
					DataHolder.mEdicolaProducts.add(product);
				}

				Common.handleCoverCrc(context, product);

			} // end for

			// Beacon PDF ids are refreshed once, after the whole list is built.
			BeaconController.getNewInstance().updateAllPdfId();

			return "";

		} catch (Exception e) {
			e.printStackTrace();
			// An exception inside the loop leaves the target vector partly filled with the
			// products read so far.
			return context.getString(R.string.operation_error);
		}
	}

	/**
	 * Runs only when the server sent a nonempty CRC that differs from the one stored for the
	 * product code. When category data lives on the issue level, only the title of the local
	 * issues is updated. Otherwise the title, CRC and category fields are all updated. The
	 * product's cover file is deleted when its name differs from the last issue's cover name.
	 */
	private void validateProductCRC(Context context, Product product) {
		if (StringUtils.isNotEmpty(product.getCrc())) {
			String databaseCRC = IssuesController.getProductCRC(context,
					product.getProductCode());
			if (!product.getCrc().equals(databaseCRC)) {
				if (context.getResources().getBoolean(
						R.bool.category_on_issue_level)) {
					PDFController.getInstance().updateIssuesProductTitle(
							context, product.getProductTitle(),
							product.getProductCode());
				} else {
					IssuesController
							.updateIssuesProductInfo(
									context,
									product.getProductTitle(),
									product.getProductCode(),
									product.getCrc(),
									product.getCategory(),
									product.getCategoryCode(),
									product.getCategoryColor());
				}
				// The file result of delete is ignored, so a cover that is already missing causes
				// no error.
				if (product.getLastIssue() != null && !product.getCoverFileName().equals(product.getLastIssue().getCoverFileName())) {
					File coverFile = new File(context.getFilesDir()
							.getAbsolutePath()
							+ File.separator
							+ product.getCoverFileName());
					coverFile.delete();
				}
			}
		}
	}

	/**
	 * Takes the order code either from the "MyPref" OrderType preference (default 5) or from the
	 * current in-memory order, depending on the save_last_oder flag. TV devices always use 4. The
	 * code is written back to DataHolder.currentOrder, and then either the search list or the main
	 * list is sorted. Exceptions are printed and the lists keep their order.
	 */
	public void orderLoadedProducts(Context context, boolean isInSearch) {

		try {
			int ord = -1;
			if (context.getResources().getBoolean(R.bool.save_last_oder)) {
				SharedPreferences sp = context.getSharedPreferences("MyPref",
						Context.MODE_PRIVATE);
				ord = sp.getInt("OrderType", 5);

			} else {
				ord = DataHolder.currentOrder;
			}

			if (Common.isTV(context)) {
				// order by category
				ord = 4;
			}

			DataHolder.currentOrder = ord;

			if (isInSearch) {
				DataHolder.mSearchProducts = orderProducts(context,
						DataHolder.mSearchProducts, ord);
			} else {
				if (DataHolder.mEdicolaProducts != null) {
					DataHolder.mEdicolaProducts = orderProducts(context,
							DataHolder.mEdicolaProducts, ord);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ord: 5 by date, 6 by title, 4 by category
	public Vector<Product> orderProducts(Context context,
			Vector<Product> listToOrder, int ord) {

		// Any code other than 4, 5 or 6 returns the list unchanged. Sorting is done in place, so
		// the same vector comes back except in the TV category branch.
		if (ord == 5) {

			if (listToOrder.size() > 1) {
				Collections.sort(listToOrder, new ProductSortByDateDesc());
			}

		} else if (ord == 6) {

			if (listToOrder.size() > 1) {
				Collections.sort(listToOrder, new ProductSortByTitle());
			}

		} else if (ord == 4) {
			// Collections.sort is stable, so sorting by title and then by category leaves each
			// category group in title order. For example, [Z/b, A/c, A/a] as category/title
			// becomes [A/a, A/c, Z/b]. On TV, the title pass is skipped and items keep their
			// earlier order within each category.
			if (listToOrder.size() > 1) {
				if (!Common.isTV(context))
					Collections.sort(listToOrder, new ProductSortByTitle());
				Collections.sort(listToOrder, new ProductSortByCategory());
				// On TV, with the flag on, the list is rebuilt in the order of the saved category
				// map.
				if (context.getResources().getBoolean(
						R.bool.tv_order_by_category)
						&& Common.isTV(context))
					listToOrder = orderTvProductByCategory(listToOrder);
			}
		}
		return listToOrder;
	}

	/**
	 * Builds a new vector that walks the values of AreaCategoryController.sCategoriesMap in its
	 * iteration order and collects the matching products. A product whose category is not among
	 * those values is left out of the result.
	 */
	public Vector<Product> orderTvProductByCategory(Vector<Product> listToOrder) {

		Vector<Product> orderedList = new Vector<Product>();

		for (String category : AreaCategoryController.sCategoriesMap.values()) {
			for (int i = 0; i < listToOrder.size(); i++) {
				if (listToOrder.get(i).getCategory().equals(category)) {
					orderedList.add(listToOrder.get(i));
				}
			}
		}

		return orderedList;

	}

	/**
	 * Arrays.asList is backed by the array, so sorting reorders the given array itself. toArray
	 * with the same-length array copies into it and returns it. Codes other than 5 and 6 leave the
	 * order unchanged. Titles are compared here with case.
	 */
	public Issue[] orderIssues(Issue[] listToOrder, int order) {
		List<Issue> lst = Arrays.asList(listToOrder);
		if (order == 5) {
			Collections.sort(lst, new IssueSortByDateDesc());
		} else if (order == 6) {
			Collections.sort(lst, new IssueSortByTitle());
		}
		return lst.toArray(listToOrder);
	}

	/**
	 * Same mechanism as orderIssues, with case-insensitive titles. Code 4 sorts by title and then
	 * stably by category, giving title order within each category.
	 */
	public Issue[] orderRivista(Issue[] listToOrder, int order) {
		List<Issue> lst = Arrays.asList(listToOrder);
		if (order == 5) {
			if (lst.size() > 1) {
				Collections.sort(lst, new RivistaSortByDateDesc());
			}
		} else if (order == 6) {
			if (lst.size() > 1) {
				Collections.sort(lst, new RivistaSortByTitle());
			}
		} else if (order == 4) {
			if (lst.size() > 1) {
				Collections.sort(lst, new RivistaSortByTitle());
				Collections.sort(lst, new RivistaSortByCategory());
			}
		}
		return lst.toArray(listToOrder);
	}

	/**
	 * GESTIONE DATABASE
	 * **/

	public String[] getUserData(Context context) {
		// The literal string "null" in both slots means no stored user, and callers compare
		// against that text. If an exception happens before both fields are set, both slots stay
		// "null".
		String[] userData = { "null", "null" };
		try {
			MRDBAdapter myDbHelper = new MRDBAdapter();
			// A database that cannot be opened gives the "null" pair.
			if (myDbHelper.createOrOpenDB(context) == null) {
				return userData;
			}
			User u = myDbHelper.getCurrentUser();
			myDbHelper.close();

			if (u != null) {
				String encryptedPassword = u.getPassword();
				String pass = "";
				// The marker file shows that stored passwords are encrypted with the device key.
				// Without it, the stored value is taken as plain text: it is saved again through
				// saveUserData, which encrypts it and creates the marker, and then returned as
				// read.
				if (new File(Common.getAppFolderPath(context) + "cypher.txt")
						.exists()) {
					pass = AESCrypto.decrypt(
							getPasswordEncryptionKay(context).getBytes(),
							encryptedPassword);
				} else {
					saveUserData(context, u.getUsername(), encryptedPassword,
							false);
					pass = encryptedPassword;
				}

				userData[0] = u.getUsername();
				userData[1] = pass;
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return userData;
	}

	/**
	 * Encrypts the password with the device key and writes it to the users table, either as a new
	 * row or as an update of the current user. It then records the user name and the login end
	 * date in the default preferences. The end date is now plus login_expiring_hours; for example,
	 * 24 hours gives now + 86,400,000 ms. A configured value of 0 or less stores -1.
	 */
	public static void saveUserData(Context context, String username,
			String password, boolean newInsert) {
		try {

			String encryptedPassword = AESCrypto.encrypt(
					getPasswordEncryptionKay(context),
					password);

			// save user data into Sql db
			MRDBAdapter myDbHelper = new MRDBAdapter();

			long unblockEndDate = -1;
			if (context.getResources().getInteger(R.integer.login_expiring_hours) > 0) {
				long currentTimeMillis = System.currentTimeMillis();
				unblockEndDate = currentTimeMillis
						+ ((context.getResources().getInteger(
								R.integer.login_expiring_hours) * 60) * (60 * 1000));
			}

			// If the database does not open, the method waits 100 ms and tries once more. The
			// second result is not checked before the insert or update.
			if (myDbHelper.createOrOpenDB(context) == null) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Thread.interrupted();
				}
				// Try to open DB
				myDbHelper.createOrOpenDB(context);
			}

			if (newInsert) {
				myDbHelper.insertIntoUsers(username, encryptedPassword, "",
						true);
			} else {
				myDbHelper.updateCurrentUser(username, encryptedPassword);
			}
			myDbHelper.close();

			// save user data into shared pref
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("userName", username);
			// Any userPassword preference is removed, so the password is kept only in the
			// database.
			editor.remove("userPassword");
			editor.putLong("UNBLOCK_END_DATE", unblockEndDate);
			editor.commit();

			// The marker is created after the first save, so later reads of the stored password
			// decrypt it.
			if (!new File(Common.getAppFolderPath(context) + "cypher.txt")
					.exists()) {
				createFile(context, "cypher.txt");
			}

		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Recomputes the end date with the same formula as saveUserData, but writes it only when the
	 * stored user name matches. Returns whether it was written. A missing name reads as "null",
	 * which only matches a caller passing "null".
	 */
	public static boolean updateSessionExpireDate(Context context,
			String username) {

		try {

			long unblockEndDate = -1;
			if (context.getResources().getInteger(
					R.integer.login_expiring_hours) > 0) {
				long currentTimeMillis = System.currentTimeMillis();
				unblockEndDate = currentTimeMillis
						+ ((context.getResources().getInteger(
								R.integer.login_expiring_hours) * 60) * (60 * 1000));
			}

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);

			String username_actual = sp.getString("userName", "null");
			if (username_actual.equals(username)) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong("UNBLOCK_END_DATE", unblockEndDate);
				editor.commit();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.getMessage();
			return false;
		}
	}

	// methods related to the user login
	void deleteCurrentUser(Context context) {
		// delete user data from Sql db
		MRDBAdapter myDbHelper = new MRDBAdapter();
		// Uses the same single 100 ms retry as saveUserData. The delete runs even if the second
		// open also failed.
		if (myDbHelper.createOrOpenDB(context) == null) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
			// Try to open DB
			myDbHelper.createOrOpenDB(context);
		}
		myDbHelper.deleteCurrentUser();
		myDbHelper.close();

		// delete user data into shared pref
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// The keys are blanked rather than removed. An end date of 0 is already in the past for
		// the expiry check.
		editor.putString("userName", "");
		editor.putString("userPassword", "");
		editor.putLong("UNBLOCK_END_DATE", 0);
		editor.commit();
	}

	/**
	 * With no stored user, the login prompt flag is set once, the user name is cleared, and the
	 * catalogue is loaded without credentials. Otherwise a LoginTask checks the stored
	 * credentials. The device sync task starts either way when sync is enabled. Tasks go to the
	 * thread-pool executor, so they can run in parallel.
	 */
	public void searchUserData(Context context) {
		try {
			
			String[] userData = getUserData(context);
			if (userData[0].equals("null") && userData[1].equals("null")) {
				/**
				 * Show dialog message of login
				 * **/
				
				SharedPreferences sp = context.getSharedPreferences(
						context.getString(R.string.shared_pref_name),
						Context.MODE_PRIVATE);
				// The flag is set only when it was never stored, so a value already saved is kept.
				if (sp.getString("LoginMessage", "").equals("")) {					
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("LoginMessage", "Show");
					editor.commit();
				}
				DataHolder.mUser = "";
				new LoadEdicolaLevel1Task(context, null, userData[1], null)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[0]);
			} else {
				/**
				 * Verifica login
				 * **/
				new LoginTask(context, userData[0], userData[1], null, true)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[0]);
			}
			if (context.getResources().getBoolean(R.bool.sync_user_device)) {
				new DeviceStatusTask(context, getDeviceSync(context))
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[0]);
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * In MSAD mode, the login page URL is built and WebLoginActivity is started for a result. This
	 * casts context to Activity, so it must be one. Below Jelly Bean nothing is started, but the
	 * method still returns without running LoginTask. Otherwise LoginTask runs with the given pair
	 * and false as its last argument, where searchUserData passes true.
	 */
	public void forceLogin(Context context, String[] userData) {
		if (context.getResources().getBoolean(R.bool.use_msad_login)) {
			String url = new LoginDialog().createLoginURL(context);
			// The intent is built on the Facebook SDK's application context rather than on the
			// given context.
			final Intent intent = new Intent(
					FacebookSdk.getApplicationContext(),
					WebLoginActivity.class);
			final Bundle extras = new Bundle();
			extras.putString("url", url);
			intent.putExtras(extras);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				ActivityCompat.startActivityForResult((Activity) context,
						intent, MRConstants.WEB_LOGIN_ACTIVITY_REQUEST_CODE,
						extras);
			}

			return;
		}
		new LoginTask(context, userData[0], userData[1], null, false)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	//************* Dati SECONDO LIVELLO (CARICAMENTO LISTA COPERTINE 
	// ISSUES DEL PRODOTTO)-

	public String getEdioclaLevel2Issues(Context context, Product product) {
		// Loads the second level, the issues of one product, into DataHolder.issues. A positive
		// issues_count sizes the array and is read from "issues". A count of 0 gives one issue
		// built from last_issue. A negative count leaves DataHolder.issues as it was. Installed
		// local issues then override the download state and reading data. Returns "" or a message,
		// with the same error mapping as the first level.
		try {
			JSONObject jsonObjResponse = WebserviceController
					.getNewInstance()
					.callWebService(
							""
									+ DataHolder.mBaseUrl
									+ product.getIssuesUrl()
									+ "/sessionKey/"
									+ (StringUtils
											.isEmpty(DataHolder.mSessionKey) ? "null"
											: URLEncoder.encode(
													DataHolder.mSessionKey,
													"utf-8")),
							true);

			// This log line omits the session key suffix that the request carries.
			Log.d("---Second Level---", DataHolder.mBaseUrl
					+ product.getIssuesUrl());

			if (jsonObjResponse == null) {
				return context.getString(R.string.operation_error);
			}
			if (!jsonObjResponse.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
					.toString())
					&& jsonObjResponse
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) != 0) {
				int error = jsonObjResponse
						.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString());

				int error_descr = Common.getErrorDescr(error);

				if (error_descr == -1) {
					return jsonObjResponse
							.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION
									.toString());
				} else {
					return context.getString(error_descr);
				}
			}

			int issuesCount = jsonObjResponse.optInt("issues_count");

			// The array is sized by issues_count, not by the length of "issues". getJSONObject
			// therefore throws when the server lists fewer entries than the count, and the generic
			// error is returned.
			if (issuesCount > 0) {
				DataHolder.issues = new Issue[issuesCount];
				JSONArray jsonArrProducts = jsonObjResponse
						.getJSONArray("issues");
				for (int i = 0; i < DataHolder.issues.length; i++) {
					JSONObject jsonObjProduct = jsonArrProducts
							.getJSONObject(i);
					DataHolder.issues[i] = IssuesController
							.saveFromJsonIntoIssue(
									context,
									jsonObjProduct,
									jsonObjResponse
											.getString(MRConstants.ProductListApiKeys.PRODUCT_CODE
													.toString()),
									jsonObjResponse
											.getString("prod_title"), product
											.getCrc());
					// When a valid cover file already exists locally, it is decoded and stored on
					// the issue as bytes, so the list can show it without a download.
					if (Common.isValid(context,
							DataHolder.issues[i].getCoverFileName())) {
						Bitmap coverBitmap = Common.loadBitmap(context,
								DataHolder.issues[i].getCoverFileName());
						if (coverBitmap != null) {
							DataHolder.issues[i]
									.setCover(Common
											.convertBitmapToByteArray(
													context,
													coverBitmap));
						}
					}
				}
			} else if (issuesCount == 0) {
				DataHolder.issues = new Issue[1];
				DataHolder.issues[0] = IssuesController
						.saveFromJsonIntoIssue(
								context,
								jsonObjResponse
										.optJSONObject("last_issue"),
								product.getProductCode(),
								product.getProductTitle(), product.getCrc());
			}

			Issue[] installedIssues = PDFController.getInstance()
					.getProductIssues(context, product.getProductCode(), "-1",
							"-1", "-1");
			// When there are no installed issues, the loop does not run and every issue keeps the
			// flags it was parsed with.
			for (int i = 0; i < DataHolder.issues.length
					&& installedIssues != null; i++) {
				// we have install a the issue
				// first get the position of the installed issue in the
				// downloaded issues
				int posInstalledIssue = compareWithInstalledIssues(
						DataHolder.issues[i].getId(), installedIssues);
				// if the issue is installed in this level then downloaded
				// flag is true
				DataHolder.issues[i]
						.setAlreadyDownloaded(posInstalledIssue == -1 ? false
								: true);

				// if the issue is downloaded then set the cover if axist
				// and the update flag
				if (posInstalledIssue != -1) {
					// For an installed issue, the local last page, last opened date, cover and
					// version replace the values from the server.
					DataHolder.issues[i]
							.setLastOpenedPage(installedIssues[posInstalledIssue]
									.getLastOpenedPage());
					DataHolder.issues[i]
							.setLastOpenedDate(installedIssues[posInstalledIssue]
									.getLastOpenedDate());
					DataHolder.issues[i].setCover(installedIssues[posInstalledIssue].getCover());
					DataHolder.issues[i]
							.setIssueVersion(installedIssues[posInstalledIssue]
									.getIssueVersion());
				}
			}
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return context.getString(R.string.operation_error);
		}
	}

	/**
	 * The dialog appears only when a real user name is stored, neither "null" nor empty. The
	 * method returns true at once in every case, before the user answers. Choosing renew calls
	 * webLogin_MSAD_run with the same parameter.
	 */
	public static boolean webLogin_MSAD(final Context context, final int iParameter) {
		String username = PreferenceManager.getDefaultSharedPreferences(
				context).getString("userName", "null");
		if (!username.equals("null") && !username.equals("")) {
			String message = String.format(
					context.getString(R.string.renew_user_session), username);
			new MaterialDialog.Builder(context)
					.title(R.string.renew_session_title)
					.content(message)
					.positiveText(R.string.button_renew)
					.negativeText(R.string.button_cancel)
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog,
								@NonNull DialogAction action) {
							dialog.dismiss();
						}
					})
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog,
								@NonNull DialogAction action) {
							MobileReplicaController.webLogin_MSAD_run(context,
									iParameter);
							dialog.dismiss();
						}
					}).show();
		}
		return true;
	}

	/**
	 * Starts the web login for unblocking when its flag is on. The parameter travels as an extra
	 * so the result handler can tell why the login was asked for. Returns true whenever the flag
	 * is on, even below Jelly Bean, where nothing is started.
	 */
	public static boolean webLogin_MSAD_run(Context context, int parameter) {
		if (context.getResources().getBoolean(R.bool.use_msad_login_to_unblock)) {
			String url = new LoginDialog().createLoginURL(context);
			final Intent intent = new Intent(context, WebLoginActivity.class);
			final Bundle extras = new Bundle();
			extras.putString("url", url);
			extras.putInt("parameter", parameter);
			intent.putExtras(extras);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				ActivityCompat.startActivityForResult((Activity) context,
						intent, MRConstants.WEB_LOGIN_ACTIVITY_REQUEST_CODE,
						extras);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the literal "null" when no name has been saved.
	 */
	public static String getActualUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("userName", "null");
	}

	/**
	 * The configured value -1 means a login never expires. With -2, the user is expired unless the
	 * database user matches the saved name and the current time has not passed the end date. With
	 * any other value, the whole hours since the end date must exceed the configured hours. For
	 * example, with 24 and an end date E, the user is still valid at E+24h59m (24 hours) and
	 * expired at E+25h (25 hours).
	 */
	public static boolean isUserExpired(Context context) {
		long currentTimeMillis = System.currentTimeMillis();
		int expiringHours = context.getResources().getInteger(
				R.integer.login_expiring_hours);
		// -1: login never expires
		if (expiringHours == -1) {
			return false;
		}
		// getUserData can save the password again as a side effect when the marker file is
		// missing.
		String[] userData = getNewInstance().getUserData(context);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String username_actual = sp.getString("userName", "null");
		sp.getString("userPassword", "null");
		long unblockEndDate = sp.getLong("UNBLOCK_END_DATE", 0);
		// -2: expired once the unblock end date has passed
		if (context.getResources().getInteger(R.integer.login_expiring_hours) == -2) {
			if (userData[0].equals(username_actual)
					&& !userData[0].equals("null")) {
				return currentTimeMillis > unblockEndDate;
			}
			return true;
		}
		if (userData[0].equals(username_actual) && !userData[0].equals("null")) {
			return (int) ((currentTimeMillis - unblockEndDate) / 3600000L) > context
					.getResources().getInteger(R.integer.login_expiring_hours);
		}
		return true;
	}

	/**
	 * The per-device ANDROID_ID is the key for the password, and the package name is used when it
	 * is null. The same key must be used for encrypt and decrypt, or stored passwords no longer
	 * decrypt.
	 */
	private static String getPasswordEncryptionKay(Context context) {
		String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		if (androidId == null){
			return context.getPackageName();
		}
		else {
			return androidId;
		}
	}


	/**
	 * Only the file's existence is checked elsewhere, so the text written is irrelevant.
	 * openFileOutput creates it in the app's private files directory and overwrites any previous
	 * content.
	 */
	private static void createFile(Context context, String fileName) {
		try {
			// Creo la stringa da scrivere
			String fileContents = "Hello Android";
			FileOutputStream outputStream = context.openFileOutput(
					fileName, Context.MODE_PRIVATE);
			// creo un nuovo Writer
			OutputStreamWriter myOutWriter = new OutputStreamWriter(
					outputStream);
			// Scrivo la stringa nel file
			myOutWriter.write(fileContents);
			myOutWriter.flush();
			myOutWriter.close();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Checks the server address again first, which can switch DataHolder.mBaseUrl between the
	 * local and external server. The session counts as valid only when error_code reads 0. optInt
	 * gives 0 when the key is missing, so a reply without an error code is accepted. Any failure
	 * gives false.
	 */
	public boolean isSessionKeyValid(Context context, String username) {
		try {

			validateServerAddress(context);

			String url = ""
					+ DataHolder.mBaseUrl
					+ context.getString(R.string.validate_session,
							StringUtils.isEmpty(username) ? "" : username,
							StringUtils.isEmpty(DataHolder.mSessionKey) ? "null"
									: DataHolder.mSessionKey);

			JSONObject jsonObjResponse = WebserviceController.getNewInstance()
					.callWebService(url.replace("+", "%20"), true);

			if (jsonObjResponse == null) {
				return false;
			}

			if (jsonObjResponse
					.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) == 0) {
				return true;
			}
			return false;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// ************************* PURCHASES HANDLING METHODS ***********


	// **** DB handling for user purchases ***************************
	private void deactivatePurchaseInfo(Context context) {
		// Marks every stored purchase inactive. handleRestoredPurchaseInfo calls this before
		// updating the purchases the store still reports.
		try {
			MRDBAdapter myDbHelper = new MRDBAdapter();
			if (myDbHelper.createOrOpenDB(context) != null) {
				myDbHelper.disactivatePurchaseInfo();
				myDbHelper.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Deletes the purchase records that are still inactive after a restore pass.
	 */
	private void removeInactivePurchases(Context context) {
		try {
			MRDBAdapter myDbHelper = new MRDBAdapter();
			if (myDbHelper.createOrOpenDB(context) != null) {
				myDbHelper.removeInactivePurchases();
				myDbHelper.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Sends the receipt Base64-encoded in the URL path together with the session key. Returns true
	 * only when there is no positive error_code and the reply carries a "user" field. A zero or
	 * negative code does not by itself count as failure.
	 */
	public boolean sendPurchaseInfoToServer(String purchaseReceipt,
			String purchaseUrl) {
		try {
			String base64PurchaseReceipt = Base64.encode(purchaseReceipt
					.getBytes());
			String purchaseParams = "/platform/android/sessionKey/"
					+ DataHolder.mSessionKey + "/purchase_receipt/"
					+ base64PurchaseReceipt;

			String url = DataHolder.mBaseUrl + purchaseUrl + purchaseParams;
			JSONObject jsonObjResponse = WebserviceController.getNewInstance().callWebService(url, true);

            Log.d ("sendPurchaseInfo2Server", "purchase url -- " + DataHolder.mBaseUrl + purchaseUrl + " -- result = " + jsonObjResponse);

			if (jsonObjResponse == null) {
				return false;
			}

			if (!jsonObjResponse
					.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString())
					&& jsonObjResponse
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) > 0) {
				return false;
			}

			if (!jsonObjResponse.isNull("user")) {
				return true;
			}

			return false;

		} catch (Exception e) {
			e.getMessage();
			return false;
		}
	}

	/**
	 * Times are epoch milliseconds turned into Date objects. In-app items pass 0, which stores the
	 * epoch date.
	 */
	public void updatePurchaseInfo(Context context, String sku, String info,
			long purchaseTime, long expireTime, int subsPeriod) {
		try {
			MRDBAdapter myDbHelper = new MRDBAdapter();
			if (myDbHelper.createOrOpenDB(context) != null) {
				myDbHelper.insertUpdatePurchaseInfo(sku, info, new Date(
						purchaseTime), new Date(expireTime), subsPeriod);
				myDbHelper.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Marks the record for this product id as already sent to the server. It is called only after
	 * sendPurchaseInfoToServer returns true.
	 */
	public void FlagRecordAsSyncronized(Context context, String productID) {
		try {
			MRDBAdapter myDbHelper = new MRDBAdapter();
			if (myDbHelper.createOrOpenDB(context) != null) {
                Log.d ("FlagRecordAsSyncronized", "update syncd flag for " + productID);
				myDbHelper.FlagRecordAsSyncronized(productID);
                myDbHelper.close();
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Returns null when the database cannot be opened or an error occurs, so callers must check
	 * for null.
	 */
	List<PurchaseInfo> queryPurchaseInfo(Context context, boolean getOnlyActive) {
		try {
			MRDBAdapter myDbHelper = new MRDBAdapter();
			if (myDbHelper.createOrOpenDB(context) != null) {
				List<PurchaseInfo> purchases = myDbHelper.queryPurchaseInfo(getOnlyActive);
				myDbHelper.close();
				return purchases;
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return null;
	}

	/**
	 * Returns 0 when the database cannot be opened or an error occurs. handleRestoredPurchaseInfo
	 * treats only values above 0 as a found duration.
	 */
	private int getSubscriptionDuration(Context context, String productId) {
		int result = 0;
		try {
			MRDBAdapter myDbHelper = new MRDBAdapter();
			if (myDbHelper.createOrOpenDB(context) != null) {
				result = myDbHelper.getSubscriptionDuration(productId);
				myDbHelper.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when unavailable. The level-1 loader sends that as 0 ms.
	 */
	private Date getSubscriptionPurchaseDate(Context context, String productId) {
		Date result = null;
		try {
			MRDBAdapter myDbHelper = new MRDBAdapter();
			if (myDbHelper.createOrOpenDB(context) != null) {
				result = myDbHelper.getSubscriptionPurchaseDate(productId);
				myDbHelper.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same rule as the purchase date: null when unavailable, which the level-1 loader turns into
	 * 0.
	 */
	private Date getSubscriptionExpireDate(Context context, String productId) {
		Date result = null;
		try {
			MRDBAdapter myDbHelper = new MRDBAdapter();
			if (myDbHelper.createOrOpenDB(context) != null) {
				result = myDbHelper.getSubscriptionExpireDate(productId);
				myDbHelper.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Gestione INApp: filter product based on store info
	 *
	 * **/

	public void filterProductsBasedOnStore(List<SkuDetails> skulist,
			List<String> skuIDlist) {

		// Only in-app non-consumable and subscription products with store entries are processed. A
		// store entry whose id is in skuIDlist (the ids found in the table) changes the product
		// type to its short form. Any other entry is kept only if skulist has its sku, and then
		// takes the store's price. After the pass, a product left with no store entries is removed
		// from mEdicolaProducts. Otherwise it gets the price of its shortest found plan.
		try {
			if (DataHolder.mEdicolaProducts != null) {

				/** step 1 per ogni prodotto **/
				Iterator<Product> iterator = DataHolder.mEdicolaProducts
						.iterator();
				while (iterator.hasNext()) {
					Product product = iterator.next();

					/**
					 * se è in abbonamento o non ricorrente
					 * */
					if (product.getType().equalsIgnoreCase(
							"inapp_non_consumable")
							|| product.getType().equalsIgnoreCase(
									"inapp_subscription")) {

							/**
							 *gestione storeinfo associati
							 * **/
							String priceToShow = "";
							// The large start value lets the first priced entry always win. For
							// example, plans of 30 and 365 days show the 30-day price. If every
							// entry was matched through skuIDlist, the price to show stays "".
							int subsDaysLowest = 1000000000;

							if (product.getStoreInfos() != null
									&& product.getStoreInfos().size() > 0) {

								/** step 2: iterazione sugli storeinfo del prodotto **/
								Iterator<StoreInfo> iterStoreInfo = product
										.getStoreInfos().iterator();

								while (iterStoreInfo.hasNext()) {
									StoreInfo storeinfoi = iterStoreInfo.next();

									/**
									 * trovati in tabella e non dalla lista
									 * store AL GIRO SUCCESSIVO SONO MISTI!
									 * */
									if (skuIDlist != null
											&& skuIDlist.size() > 0
											&& skuIDlist
													.contains(storeinfoi
															.getStoreProductId())) {

										// After the type is renamed, the product no longer matches
										// the in-app type test, so later runs of this filter and
										// filterProductsBasedOnStatus leave it alone.
										if (product
												.getType()
												.equalsIgnoreCase(
														"inapp_non_consumable")) {
											/**
											 * se è un non consumable dovrei
											 * gestirlo
											 * */
											product.setType("non_consumable");
										} else if (product
												.getType()
												.equalsIgnoreCase(
														"inapp_subscription")) {
											product.setType("subscription");
										}

										Log.d("CHANGE_TYPE", "type changes for -- "
														+ storeinfoi.getStoreProductId() + " -- to " + product.getType());

									} else {


										/** ricollegamento al listone... **/
										boolean trovato = false;

										// The sku match ignores case and stops at the first hit,
										// so the inner loop's trovato ends true exactly when a
										// match was found.
										if (skulist != null
												&& skulist.size() > 0) {

											for (int j = 0; j < skulist.size(); j++) {

												if (skulist
														.get(j)
														.getSku()
														.equalsIgnoreCase(
																storeinfoi
																		.getStoreProductId())) {
													trovato = true;

													/** aggiornamento prezzo **/
													System.err
															.println("store price = "
																	+ skulist
																			.get(j)
																			.getPrice());

													storeinfoi.setStorePrice(skulist
															.get(j).getPrice());
													// Only entries whose price came from the store list
													// compete for the shown price.
													if (storeinfoi
															.getSubscriptionDays() < subsDaysLowest) {
														subsDaysLowest = storeinfoi
																.getSubscriptionDays();
														priceToShow = skulist
																.get(j)
																.getPrice();
													}

													break;

												} else {
													trovato = false;
												}
											}

											// The entry is removed through the store-entry
											// iterator, so the loop can continue over the same
											// list.
											if (!trovato) {
												iterStoreInfo.remove();
												System.err
														.println("remove Product Id = "
																+ storeinfoi
																		.getStoreProductId());
											}

										} else if (skulist == null
												|| skulist.size() == 0) {

											/**
											 * HO UNA LISTA DI PRODOTTI A
											 * STORE MA NON RIUSCIANO A
											 * RECUPERARE LE INFO
											 */
											iterStoreInfo.remove();
											System.err
													.println("remove Product Id = "
															+ storeinfoi
																	.getStoreProductId());

										}

									}

								}// end iterazione storeinfo del prodotto corrente

								// Products are removed through the outer iterator for the same
								// reason, keeping the walk over mEdicolaProducts valid.
								if (product.getStoreInfos().size() == 0) {
									iterator.remove();

								} else {
									/**
									 * imposto la prezzo da mostrare
									 * **/
									product.setPriceToShow(priceToShow);

								}

							}// se store info != 0

					}// consumable/no
				}//end while iterator product

			}//end edicolaProducts != null

		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Removes every product whose type is still one of the two in-app types, and returns true if
	 * any was removed. After filterProductsBasedOnStore, these are exactly the in-app products
	 * none of whose store ids were in skuIDlist.
	 */
	public boolean filterProductsBasedOnStatus() {

		boolean found = false;
		try {

			if (DataHolder.mEdicolaProducts != null) {

				Iterator<Product> iterator = DataHolder.mEdicolaProducts
						.iterator();
				while (iterator.hasNext()) {
					Product product = iterator.next();

					if ((product.getType().equalsIgnoreCase(
							"inapp_non_consumable") || product
									.getType().equalsIgnoreCase(
											"inapp_subscription"))) {

						iterator.remove();
						found = true;
					}

				}
			}

		} catch (Exception e) {
			e.getMessage();
		}

		return found;
	}

	/**
	 * 
	 * SYNC
	 * 
	 * **/
	public boolean handleRestoredPurchaseInfo(Context context,
			List<Purchase> inventoryPurchases) {
		// Every stored purchase is first made inactive. Each purchase reported by the store is
		// then written back and active again. Finally the records still inactive are deleted and
		// the stored purchases are sent to the server. The return is true when a subscription's
		// duration had to come from the server list instead of the local database.
		boolean purchasedFromDefaultPlayStore = false;
		try {
			// deactivate previous info
			deactivatePurchaseInfo(context);

			// update active records
			int subscriptionDuration;
			long purchaseTime, expireTime;

			for (int i = 0; inventoryPurchases != null
					&& i < inventoryPurchases.size(); i++) {
				Purchase inventoryPurchase = inventoryPurchases.get(i);

				Log.d ("RESTORE_PURCHASES", "purchase -- " + inventoryPurchase.getOriginalJson() );

				// Only "subs" and "inapp" item types are written. A purchase of any other type is
				// not written in this pass.
				if (inventoryPurchase.getItemType().equalsIgnoreCase(
						"subs")) {
					purchaseTime = inventoryPurchase.getPurchaseTime();
					expireTime = 0;

					// try to find subscription info in local db
					subscriptionDuration = getSubscriptionDuration(context,
							inventoryPurchase.getSku());
					// The expiry is the purchase time plus the duration in days. For example, 30
					// days adds 2,592,000,000 ms.
					if (subscriptionDuration > 0) {
						// subscription found in db, accept it
						expireTime = inventoryPurchase.getPurchaseTime()
								+ TimeUnit.MILLISECONDS.convert(
										subscriptionDuration, TimeUnit.DAYS);
					} else {
						// subscription not found in db
						// try to find subscription info in available items info
						// from server
						if (DataHolder.mServerProdIdsDur != null) {
							for (int k = 0; k < DataHolder.mServerProdIdsDur
									.size(); k++) {
								String tmpProdIdServer = DataHolder.mServerProdIdsDur.get(k);
								// Entries have the form "id§days". For example, "sub.month§30"
								// matches sku "sub.month" (ignoring case) and gives 30 days.
								if (tmpProdIdServer
										.substring(0,
												tmpProdIdServer.indexOf("§"))
										.equalsIgnoreCase(
												inventoryPurchase.getSku())) {
									// item found in server data
									subscriptionDuration = Integer.parseInt(tmpProdIdServer
											.substring(tmpProdIdServer.indexOf("§") + 1));
									expireTime = inventoryPurchase
											.getPurchaseTime()
											+ TimeUnit.MILLISECONDS.convert(
													subscriptionDuration,
													TimeUnit.DAYS);
									purchasedFromDefaultPlayStore = true;
									break;
								}
							}
						}
					}
					// A subscription found in neither source is still stored, with expiry 0 and
					// the duration value left over from the lookup.
					updatePurchaseInfo(context, inventoryPurchase.getSku(),
							inventoryPurchase.getOriginalJson(), purchaseTime,
							expireTime, subscriptionDuration);
				}else if(inventoryPurchase.getItemType().equalsIgnoreCase(
						"inapp")){
					purchaseTime = 0;
					expireTime = 0;
					subscriptionDuration = 0;
					updatePurchaseInfo(context, inventoryPurchase.getSku(),
							inventoryPurchase.getOriginalJson(), purchaseTime,
							expireTime, subscriptionDuration);
				}
			}
			// Deletion comes after all updates, so only purchases the store no longer reports are
			// removed.
			removeInactivePurchases(context);
			sendNotSyncedPurchases(context);
		} catch (Exception e) {
			e.getMessage();
		}
		return purchasedFromDefaultPlayStore;
	}

	/**
	 * Runs only when a user is logged in, because the purchase URL contains the user name. Each
	 * record returned with getOnlyActive false is posted to
	 * "purchase/app_id/<app>/user/<user>/prod_id/<sku>". It is flagged as synchronised only when
	 * the server accepts it.
	 */
	private void sendNotSyncedPurchases(Context context) {
		try {
			if (StringUtils.isNotEmpty(DataHolder.mUser)) {
				List<PurchaseInfo> pInfoList = queryPurchaseInfo(context, false);
				for (int i = 0; pInfoList != null && i < pInfoList.size(); i++) {
					PurchaseInfo pInfo = pInfoList.get(i);
					String purchaseUrl = "purchase"
							+ "/app_id/" + DataHolder.mAppId
							+ "/user/" + DataHolder.mUser
							+ "/prod_id/" + pInfo.getProductId();
					if (sendPurchaseInfoToServer(pInfo.getPurchaseReceipt(),
							purchaseUrl)) {
						FlagRecordAsSyncronized(context,
								pInfo.getProductId());
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	// **** end DB handling for user purchases ***********************

	// *************************END PURCHASES HANDLING METHODS ***********

	public void insertSocialIntoAppDB(Context context, SocialItem socialObject) {
		// When the database cannot be opened, the item is not stored and nothing is reported.
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null)
			return;
		else {

			myDbHelper.insertIntoSocialTable(socialObject, context);
			myDbHelper.close();
		}
	}

	/**
	 * Returns null when the database cannot be opened. Otherwise it returns whatever the database
	 * gives.
	 */
	public SocialItem[] getSocial(Context context) {
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null)
			return null;
		else {
			SocialItem[] socialObject = myDbHelper.getSocial();
			myDbHelper.close();
			return socialObject;
		}
	}

	/**
	 * Fetches the command list for the Android platform and returns it without storing it. id,
	 * descr, html, target, width, height and icondId are read with getString, so one missing key
	 * makes the whole call return null. url, socialName and backgroundColor default to "".
	 */
	public Vector<SocialItem> getSocialInfo() {
		try {
			String url = ""
					+ DataHolder.mBaseUrl
					+ "requestCommands/platform/"
					+ "android";

			JSONObject jsonObjResponse = WebserviceController.getNewInstance()
					.callWebService(url.replace("+", "%20"), true);

			if (jsonObjResponse == null) {
				return null;
			}
			JSONArray jsonArrCommands = jsonObjResponse
					.getJSONArray("commands");
			int commandsCount = jsonArrCommands.length();
			Vector<SocialItem> commands = new Vector<SocialItem>();
			for (int i = 0; i < commandsCount; i++) {
				JSONObject jsonObjCommand = (JSONObject) jsonArrCommands.get(i);
				SocialItem socialItem = new SocialItem();
				socialItem.setId(jsonObjCommand
						.getString("id"));
				socialItem.setDescr(jsonObjCommand
						.getString("descr"));
				socialItem.setUrl(jsonObjCommand
						.optString("url"));
				socialItem.setHtml(jsonObjCommand
						.getString("html"));
				socialItem.setTarget(jsonObjCommand
						.getString("target"));
				socialItem.setWidth(jsonObjCommand
						.getString("width"));
				socialItem.setHeight(jsonObjCommand
						.getString("height"));
				socialItem.setIcondId(jsonObjCommand
						.getString("icondId"));
				socialItem.setSocialName(jsonObjCommand
						.optString("socialName"));
				socialItem
						.setBackgroundColor(jsonObjCommand
								.optString("backgroundColor"));
				commands.add(socialItem);

			}

			return commands;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns true only when error_code is present and equal to 0. This is stricter than
	 * isSessionKeyValid, where a missing code also counts as 0.
	 */
	public boolean registerUser(String userId) {
		try {
			String url = ""
					+ DataHolder.mBaseUrl
					+ "registerUser"
					+ "/user/"
					+ userId;

			JSONObject jsonObjResponse = WebserviceController.getNewInstance()
					.callWebService(url.replace("+", "%20"), true);

			if (jsonObjResponse == null) {
				return false;
			}
			if (!jsonObjResponse
					.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString())
					&& jsonObjResponse
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies the given map into a JSON object, with each key cast to String. The JSON is posted
	 * Base64-encoded as the "data" argument. DataHolder.mUpdatedIssues is replaced only when
	 * error_code is explicitly 0 and a "toUpdate" array is present; the default of -1 makes a
	 * missing code a failure. Otherwise the previous list stays.
	 */
	public void checkAvailableVersions(Context context,
			HashMap mapCompare) {

		try {
			JSONObject sendObject = new JSONObject();
			Iterator it = mapCompare.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				sendObject.put((String) pairs.getKey(), pairs.getValue());
			}

			Map<String, String> args = new HashMap<>();
			args.put("data", Base64.encode(sendObject.toString().getBytes()));

			JSONObject jsonObjResponse = WebserviceController
					.getNewInstance()
					.callWebService(
							DataHolder.mBaseUrl
									+ context
											.getString(R.string.check_available_versions),
							true, args);

			if (jsonObjResponse != null
					&& jsonObjResponse.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) == 0
					&& jsonObjResponse.optJSONArray("toUpdate") != null) {
                JSONArray retResponse = jsonObjResponse.optJSONArray("toUpdate");
                DataHolder.mUpdatedIssues = new ArrayList<String>();
                for(int i = 0; i < retResponse.length(); i++){
                    DataHolder.mUpdatedIssues.add(retResponse.getString(i));
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true as soon as any line of the reply contains "ok" in any case, for example "OK".
	 * Returns false for no stream, no such line, or an error. The finally block closes the reader
	 * and stream even on the early return.
	 */
	public boolean recoverPassword(Context context, String username) {

		try {

			InputStream is = WebserviceController.getNewInstance()
					.returnInStream(
							DataHolder.mBaseUrl
									+ context
											.getString(
													R.string.recover_password,
													username));
			if (is != null) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {

						if (line.toLowerCase().contains("ok")) {
							return true;

						}
					}
				} finally {
					reader.close();
					is.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// //////////////////////code for sortings///////////////////////////

	private class ProductSortByCategory implements Comparator<Product> {

		@Override
		public int compare(Product product1, Product product2) {

			// Categories are compared upper-cased, so the order ignores case.
			return ((Product) product1)
					.getCategory()
					.toUpperCase(Locale.getDefault())
					.compareTo(
							((Product) product2).getCategory().toUpperCase());
		}

	}

	/**
	 * Titles are compared exactly, so upper-case titles come before lower-case ones.
	 */
	private class IssueSortByTitle implements Comparator<Issue> {

		@Override
		public int compare(Issue issue1, Issue issue2) {

			return ((Issue) issue1).getIssueTitle().compareTo(
					((Issue) issue2).getIssueTitle());
		}

	}

	private class IssueSortByDateDesc implements Comparator<Issue> {

		@Override
		public int compare(Issue issue1, Issue issue2) {

			// Negating the natural comparison gives descending order, so the newest issue comes
			// first.
			return (((Issue) issue1).getIssueDate()).compareTo(((Issue) issue2)
					.getIssueDate()) * -1;
		}

	}

	private class ProductSortByTitle implements Comparator<Product> {

		@Override
		public int compare(Product product1, Product product2) {

			// Titles are upper-cased before comparing, so "apple" and "Apple" sort together.
			return ((Product) product1)
					.getProductTitle()
					.toUpperCase(Locale.getDefault())
					.compareTo(
							((Product) product2).getProductTitle()
									.toUpperCase());
		}

	}

	private class ProductSortByDateDesc implements Comparator<Product> {

		@Override
		public int compare(Product product1, Product product2) {

			// Products are ordered by their last issue's date, newest first, so each product needs
			// a last issue for this sort.
			return (((Product) product1).getLastIssue().getIssueDate())
					.compareTo(((Product) product2).getLastIssue()
							.getIssueDate()) * -1;
		}

	}

	private class RivistaSortByCategory implements Comparator<Issue> {

		@Override
		public int compare(Issue issue1, Issue issue2) {

			// Issue categories are compared upper-cased, so the order ignores case.
			return ((Issue) issue1)
					.getCategory()
					.toUpperCase(Locale.getDefault())
					.compareTo(((Issue) issue2).getCategory().toUpperCase());
		}

	}

	/**
	 * Issue titles are compared upper-cased, so the order ignores case.
	 */
	private class RivistaSortByTitle implements Comparator<Issue> {

		@Override
		public int compare(Issue issue1, Issue issue2) {

			return ((Issue) issue1)
					.getIssueTitle()
					.toUpperCase(Locale.getDefault())
					.compareTo(((Issue) issue2).getIssueTitle().toUpperCase());
		}

	}

	/**
	 * Issue dates are compared with the result negated, newest first.
	 */
	private class RivistaSortByDateDesc implements Comparator<Issue> {

		@Override
		public int compare(Issue issue1, Issue issue2) {

			return (((Issue) issue1).getIssueDate()).compareTo(((Issue) issue2)
					.getIssueDate()) * -1;
		}

	}

	/**
	 * Products are ordered by their only_shop value, ascending.
	 */
	private class ProductSortByOnlyShop implements Comparator<Product> {

		@Override
		public int compare(Product product1, Product product2) {

			return product1.getOnlyShop().compareTo(product2.getOnlyShop());
		}

	}

	private class ProductSortByType implements Comparator<Product> {

		@Override
		public int compare(Product product1, Product product2) {

			// Types are compared upper-cased and negated, so the order is descending; for example,
			// "SUBSCRIPTION" comes before "NON_CONSUMABLE".
			return product1
					.getType()
					.toUpperCase(Locale.getDefault())
					.compareTo(product2.getType().toUpperCase()) * -1;
		}

	}

	/**
	 * Keeps a valid local cover instead of downloading a new one.
	 */
	public Bitmap downloadIssueCover(Context context, String coverUrl,
			String coverFileName) {
		return downloadIssueCover(context, coverUrl, coverFileName, false);
	}

	/**
	 * Returns null when offline. Unless overwriteCover is set, a valid local file that decodes is
	 * returned without a download. Otherwise the URL plus the session key is tried up to three
	 * times: each reply is saved under coverFileName and decoded, and the first bitmap that
	 * decodes is returned. If all attempts fail, the result is null.
	 */
	public Bitmap downloadIssueCover(Context context, String coverUrl,
			String coverFileName, boolean overwriteCover) {
		try {
			if (!SettingsController.isOnline(context)) {
				return null;
			}

			if (!overwriteCover && Common.isValid(context, coverFileName)) {
				Bitmap cover = Common.loadBitmap(context, coverFileName);
				if (cover != null) {
					return cover;
				}
			}

			String url = ""
					+ coverUrl
					+ "/sessionKey/"
					+ (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null"
							: URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));

			for (int i = 0; i < 3; i++) {
				InputStream is = WebserviceController.getNewInstance()
						.returnInStream(url);
				if (is != null) {
					Common.saveFile(context, is, coverFileName);
					is.close();
					Bitmap cover = Common.loadBitmap(context, coverFileName);
					if (cover != null) {
						return cover;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Has no local shortcut before the download. A null connection ends at once with null. A
	 * content type that is present and not "image/jpeg" returns the locally saved file instead. An
	 * HTTP 200 reply is saved and decoded, with up to three attempts. With CRC handling on, the
	 * saved file's checksum is stored as eight hex digits; for example, 255 is stored as
	 * "000000ff".
	 */
	public Bitmap downloadIssueCoverTV(Context context, String coverUrl,
			String coverFileName) {
		try {

			if (!SettingsController.isOnline(context)) {
				return null;
			}

			for (int i = 0; i < 3; i++) {
				HttpURLConnection urlConnection = WebserviceController
						.getNewInstance().returnInStreamTV(coverUrl);
				if (urlConnection == null) {
					return null;
				}

				String contentType = urlConnection.getContentType();
				// extra check
				if (StringUtils.isNotEmpty(contentType)
						&& !contentType.equals("image/jpeg")) {
					return Common.loadBitmap(context, coverFileName);
				}

				// A reply other than 200 just moves on to the next of the three attempts.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = new BufferedInputStream(
							urlConnection.getInputStream());
					Common.saveFile(context, in, coverFileName);
					if (context.getResources().getBoolean(
							R.bool.handle_cover_with_crc)) {
						insertCover(
								context,
								coverFileName,
								String.format("%08x", Common
										.checksumBufferedInputStream(context
												.getFilesDir()
												.getAbsolutePath()
												+ File.separator
												+ coverFileName)));

					}

					Bitmap cover = Common.loadBitmap(context, coverFileName);
					in.close();
					if (cover != null) {
						return cover;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// **** start COVER DB HANDLING ********************************************//

	public void insertProductCover(Context context, String productCode,
			byte[] image) {
		// All the cover methods below skip their database work without notice when the database
		// cannot be opened.
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null) {
			return;
		} else {
			myDbHelper.insertProductCover(new ProductCover(productCode, image));
			myDbHelper.close();
		}
	}

	public void deleteProductCover(Context context, String productCode) {
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null) {
			return;
		} else {
			myDbHelper.deleteProductCover(productCode);
			myDbHelper.close();
		}
	}

	public void insertCover(Context context, String cod, String crc) {
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null) {
			return;
		} else {
			myDbHelper.insertCover(cod, crc);

			myDbHelper.close();
		}
	}

	/**
	 * Returns "" when the database cannot be opened. Otherwise it returns what the database has
	 * for the code.
	 */
	public String getCoverCrc(Context context, String cod) {
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null) {
			return "";
		} else {
			String coverCrc = myDbHelper.getCover(cod);
			myDbHelper.close();
			return coverCrc;
		}
	}

	public void deleteCover(Context context, String cod) {
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null) {
			return;
		} else {
			myDbHelper.deleteCover(cod);
			myDbHelper.close();
		}
	}

	// **** end COVER DB HANDLING ********************************************//


	// ****************** start utilities methods **************************//
	private int compareWithInstalledIssues(String issueKeyToCompare,
			Issue[] installedIssues) {
		// A linear search by issue id, ignoring case. Returns the index of the first match, or -1
		// when there is none or the array is null.
		if (installedIssues == null) {
			return -1;
		}
		int len = installedIssues.length;
		int i = 0;
		while (i < len
				&& !(issueKeyToCompare.equalsIgnoreCase(installedIssues[i]
						.getId()))) {
			i++;
		}
		if (i < len) {
			return i;
		}
		return -1;
	}

	// **************** end utilities methods ***************************//

	public void insertDeviceSyncIntoAppDB(Context context, String uid,
			String deviceRegToken) {
		// Stores the user id and registration token of a synced device. Nothing is stored when the
		// database cannot be opened.
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null) {
			return;
		} else {
			myDbHelper.insertIntoSyncDeviceTable(context, uid, deviceRegToken);
			myDbHelper.close();
		}
	}

	/**
	 * Deletes one synced-device row by its primary key. Nothing happens when the database cannot
	 * be opened.
	 */
	public void deleteDeviceSyncFromKey(Context context, String uid_db_primary) {
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null) {
			return;
		} else {
			myDbHelper.deleteFromSyncDeviceTable(uid_db_primary);
			myDbHelper.close();
		}
	}

	/**
	 * Returns null when the database cannot be opened. searchUserData passes the result straight
	 * to DeviceStatusTask.
	 */
	DeviceStatus[] getDeviceSync(Context context) {
		MRDBAdapter myDbHelper = new MRDBAdapter();
		if (myDbHelper.createOrOpenDB(context) == null) {
			return null;
		} else {
			DeviceStatus[] deviceStatusObjects = myDbHelper.getSyncDevice();
			myDbHelper.close();
			return deviceStatusObjects;
		}
	}

	/**
	 * Sends the device record, Base64-encoded, at the end of the manageDevice URL. It returns the
	 * "key" from the reply when error_code reads 0, which includes a missing code, and "" when the
	 * reply has no key. It returns null when there is no reply, the code is nonzero, or an error
	 * occurs.
	 */
	public String sendDeviceStatusToServer(DeviceStatus deviceStatus) {
		try {
			String syncWebServiceUrl = DataHolder.mBaseUrl
					+ "manageDevice/data/";
			JSONObject jsonSyncObject = new JSONObject();
			jsonSyncObject.put("action",
					deviceStatus.getAction());
			jsonSyncObject.put("userId",
					deviceStatus.getUserId());
			jsonSyncObject.put("key", deviceStatus.getKey());
			jsonSyncObject.put("platform",
					deviceStatus.getPlatform());
			jsonSyncObject.put("uuid",
					deviceStatus.getUuid());
			syncWebServiceUrl += Base64.encode(jsonSyncObject.toString()
					.getBytes());

			JSONObject jsonObjResponse = WebserviceController.getNewInstance()
					.callWebService(syncWebServiceUrl.replace("+", "%20"), true);

			if (jsonObjResponse == null) {
				return null;
			}

			if (jsonObjResponse
					.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) == 0) {
				return jsonObjResponse.optString("key");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// ********** start critical handling methods ************

	public void goToScaffale(Context context) {
		// The goToScaffale flag is set before the activity starts. FLAG_ACTIVITY_CLEAR_TOP
		// finishes the activities above an existing MobileReplicaActivity. FLAG_ACTIVITY_NEW_TASK
		// lets a context that is not an Activity start it. The broadcast then reaches any receiver
		// registered for "CLOSE_ACTIVITY".
		DataHolder.goToScaffale = true;
		Intent intent = new Intent(context, MobileReplicaActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
	}

	// ********** end critical handling methods ************

	public static Vector<Product> getEdicolaProductsBackup() {
		return edicolaProductsBackup;
	}

	/**
	 * Replaces the shared reference itself. The caller's vector is the one stored, and
	 * getEdicolaProductsBackup returns the same object.
	 */
	public static void setEdicolaProductsBackup(
			Vector<Product> edicolaProductsBackup) {
		MobileReplicaController.edicolaProductsBackup = edicolaProductsBackup;
	}


}
