package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.SharedPreferences;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageController {

    /**
     * Saved languages map.
     */
    public static LinkedHashMap<String, String> sLanguagesMap = new LinkedHashMap<>();

    /**
     * Json key will be upload in shared pref.
     */
    private static final String LANGUAGES_MAP = "LANG_MAP";// Saved languages map

    /**
     * Shared pref name.
     */
    public static final String LANGUAGES = "LANGUAGES";

    /**
     * Json according to server.
     */
    private static final String ID_JSON_KEY = "id";
    private static final String NAME_JSON_KEY = "name";
    private static final String LANGUAGE_JSON_KEY = "languages";

    /**
     * Use to get and save supported languages from server.
     *
     * @param context : current context.
     */
    public static void downloadSupportedLanguages(Context context) {
        try {
            // Check if need to retrieve language filter
            if (!context.getResources().getBoolean(R.bool.category_filter)) {
                downloadSupportedCountries(context);
                return;
            }

            // Get user
            String encodeUser = StringUtils.isEmpty(DataHolder.mUser) ? "" : URLEncoder.encode(DataHolder.mUser, "utf-8");

            // Get webservice url
            String url = DataHolder.mBaseUrl + context.getString(R.string.download_languages,
                    encodeUser, Locale.getDefault(), DeviceStatController.isIndustrialDevice(context) ? 0 : 1);

            // Get response
            JSONObject response = WebserviceController.getNewInstance().callWebService(url, true);
            if (response != null && response.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) == 0) {
                // Languages
                JSONArray languagesArray = response.optJSONArray(LANGUAGE_JSON_KEY);
                if (languagesArray != null && languagesArray.length() > 0) {
                    sLanguagesMap = new LinkedHashMap<>();
                    for (int i = 0; i < languagesArray.length(); i++) {
                        // Get item
                        JSONObject itemObj = (JSONObject) languagesArray.get(i);
                        sLanguagesMap.put(itemObj.optString(ID_JSON_KEY), itemObj.optString(NAME_JSON_KEY));
                    }

                    // Download image
                    downloadLanguageResources(context);

                    // Save languages map
                    saveLanguages(context);
                } else if (sLanguagesMap != null)
                    sLanguagesMap.clear();
            } else if (response != null && response.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) > 0) {
                removeLanguages(context);
            } else {
                loadLanguages(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to download and save Supported Languages.
     *
     * @param context : current context.
     */
    private static void downloadSupportedCountries(Context context) {
        try {
            // Download file
            InputStream in = WebserviceController.getNewInstance().returnInStream(DataHolder.mBaseUrl + "downloadLanguages");
            if (in != null) {
                try {
                    // Read string as buffer
                    BufferedReader inputReader = new BufferedReader(new InputStreamReader(in));
                    String xml_line;
                    // Parse xml
                    String xmlItemCode = "";
                    while ((xml_line = inputReader.readLine()) != null) {
                        // Get dictionary key
                        if (xml_line.contains("key")) {
                            xmlItemCode = StringUtils.substringBetween(xml_line, "<key>", "</key>");
                        } else if (xml_line.contains("string")) // Get dictionary value
                            sLanguagesMap.put(xmlItemCode, StringUtils.substringBetween(xml_line, "<string>", "</string>"));
                    }// end while

                    // Download image
                    downloadLanguageResources(context);

                    // Save languages map
                    saveLanguages(context);

                    inputReader.close();
                } finally {
                    in.close();
                }
            } else // load saved languages
                loadLanguages(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to save supported languages.
     *
     * @param context : current context.
     */
    private static void saveLanguages(Context context) {
        // Get preferences
        SharedPreferences settings = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE);
        if (settings != null) {
            JSONObject languagesObj = new JSONObject(sLanguagesMap);
            SharedPreferences.Editor preferencesEditor = settings.edit();
            preferencesEditor.remove(LANGUAGES_MAP).commit();
            preferencesEditor.putString(LANGUAGES_MAP, languagesObj.toString()).commit();
        }
    }

    /**
     * Used to load saved languages.
     *
     * @param context : current context.
     */
    public static void loadLanguages(Context context) {
        // Get preferences
        SharedPreferences settings = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE);
        if (settings == null)
            return;
        try {
            String savedSettings = settings.getString(LANGUAGES_MAP, new JSONObject().toString());
            JSONObject json = new JSONObject(savedSettings);
            Iterator<String> languagesItr = json.keys();
            while (languagesItr.hasNext()) {
                String language = languagesItr.next();
                sLanguagesMap.put(language, (String) json.get(language));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to download icons according to download languages.
     *
     * @param context : current context.
     */
    private static void downloadLanguageResources(Context context) {
        try {
            // Verify if languages was been changed
            SharedPreferences settings = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE);
            String languagesMd5Key = settings.getString("LANG_MD5", "");
            if (!languagesMd5Key.equals(Common.md5(sLanguagesMap.toString()))) { // Downaload
                // Download file
                InputStream in = WebserviceController.getNewInstance().returnInStream(DataHolder.mBaseUrl + "downloadImageResources");
                if (in != null) {
                    String filePath = context.getFilesDir().getAbsolutePath() + File.separator;
                    String zipName = "downloadImageResources";
                    try {
                        // Unzip file
                        Common.saveFile(context, in, zipName);
                        Common.unzip(filePath, zipName, false);
                        new File(filePath + zipName).delete();
                    } finally {
                        in.close();
                    }

                    // Save md5 key
                    SharedPreferences.Editor pEditor = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE).edit();
                    pEditor.remove("LANG_MD5").commit();
                    pEditor.putString("LANG_MD5", Common.md5(sLanguagesMap.toString())).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to get specific language image name.
     *
     * @param context : current context.
     * @param key     : item key in original xml => contains both flag_IT.png ==> IT (key)
     * @param isFlag  : true if referred to flag icon, else false (in this case referred to country icon).
     * @return item name.
     */
    public static String getLangImageName(Context context, String key, boolean isFlag) {
        try {
            String path = context.getFilesDir().getAbsolutePath() + File.separator + "languages" + File.separator;
            File langFolder = new File(path);
            String[] fileNames = langFolder.list();
            if (fileNames == null)
                return "";
            for (String fileName : fileNames) {
                if (isFlag && fileName.startsWith("flag_" + key))
                    return path + fileName;
                else if (!isFlag && fileName.startsWith("country_" + key))
                    return path + fileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Used to remove languages map json.
     *
     * @param context : current context
     */
    static void removeLanguages(Context context) {
        SharedPreferences settings = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE);
        if (settings != null) {
            // Remove saved languages map
            settings.edit().remove(LANGUAGES_MAP).commit();

            // Remove from map
            if (sLanguagesMap != null)
                sLanguagesMap.clear();
        }
    }

    /**
     * Filters.
     */
    public final static String COUNTRY_FILTER = "COUNTRY_FILTER";
    public final static String LANGUAGE_FILTER = "LANGUAGE_FILTER";
    public final static String ALL = "all";

    /**
     * Save selected language.
     *
     * @param context  : current context.
     * @param language : selected language.
     */
    public static void saveLanguage(Context context, String language) {
        String filterName = context.getResources().getBoolean(R.bool.category_filter) ? LANGUAGE_FILTER : COUNTRY_FILTER;
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            preferencesEditor.remove(filterName).commit();
            preferencesEditor.putString(filterName, language).commit();
        }
    }

    /**
     * Get saved language.
     *
     * @param context : current context.
     * @return selected language.
     */
    public static String getSavedLanguage(Context context) {
        String filterName = context.getResources().getBoolean(R.bool.category_filter) ? LANGUAGE_FILTER : COUNTRY_FILTER;
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        return settings.getString(filterName, ALL);
    }
}
