/*
 * Downloads area and category lists from a web service, holds each as a static id-to-name map, and
 * keeps a JSON copy of each map in its own SharedPreferences file. On a zero error code the map is
 * rebuilt and saved, on a positive code the stored copy is removed, and otherwise (null response,
 * or missing or negative code) the stored copy is reloaded into the map. It also stores the
 * selected area and category filters, and replaces the "categories" folder in the app files
 * directory with a downloaded zip.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.SharedPreferences;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AreaCategoryController {
		
		/**
		 * Insertion-ordered so entries keep the order of the server array; loads reassign these
		 * fields rather than clearing them.
		 */
		public static LinkedHashMap<String, String> sAreasMap = new LinkedHashMap<String, String>();
		public static LinkedHashMap<String, String> sCategoriesMap = new LinkedHashMap<String, String>();
		
		/**
		 * Keys inside the preferences file named by R.string.shared_pref_name, not inside the
		 * AREAS or CATEGORIES files.
		 */
		public static final String AREAS_FILTER = "AREAS_FILTER";
		public static final String CATEGORIES_FILTER = "CATEGORIES_FILTER";

		/**
		 * Names of the two preferences files; AREAS_MAP and CATEGORIES_MAP are the single keys
		 * stored in them.
		 */
		public static final String AREAS = "AREAS";
		private static final String CATEGORIES = "CATEGORIES";
		
		private static final String AREAS_MAP = "AREAS_MAP";
		private static final String CATEGORIES_MAP = "CATEGORIES_MAP";
		
		private static final String AREAS_JSON_KEY = "areas";
		private static final String CATEGORIES_JSON_KEY = "categories";
		private static final String ID_JSON_KEY = "id";
		private static final String NAME_JSON_KEY = "name";
		
		/**
		 * Areas first, then categories; each call catches its own exceptions, so a failed area
		 * download still lets categories run.
		 */
		public static void downloadAreaCategory(Context ctx){
			downloadAreaCategory(ctx, true);
			downloadAreaCategory(ctx, false);
		}
		
		private static void downloadAreaCategory(Context ctx, boolean fromArea){
			
			try{
				String url = "";
				
				String user = "";
				// With no user, an empty string is formatted into the URL.
				if(!StringUtils.isEmpty(DataHolder.mUser)){
					user = URLEncoder.encode(DataHolder.mUser, "utf-8");
				}

				Locale l = Locale.getDefault();
				// 0 for industrial devices, 1 otherwise; formatted into the URL with the encoded
				// user and default locale.
				int isPhone= DeviceStatController.isIndustrialDevice(ctx) ? 0 : 1;
				
				if(fromArea)
					url = DataHolder.mBaseUrl + ctx.getString(R.string.download_areas, user, l, isPhone);
				else
					url = DataHolder.mBaseUrl + ctx.getString(R.string.download_categories, user, l, isPhone);
				
				WebserviceController wsHelper = WebserviceController.getNewInstance();

	            //RESULT ERROR JSON
	            JSONObject resultJson =  wsHelper.callWebService(url, true);

	            // A missing error code reads as -1, which falls through to the reload branch.
	            if(resultJson != null && resultJson.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) == 0){

	            	JSONArray areas = resultJson.optJSONArray(fromArea ? AREAS_JSON_KEY : CATEGORIES_JSON_KEY);
	            	
	            	// A missing or empty array still counts as success: the map is emptied and
	            	// "{}" is saved over the stored copy.
	            	if (areas != null && areas.length() >0 ){
	            		
	            		if(fromArea)
	            			sAreasMap = new LinkedHashMap<String, String>();
	            		else
	            			sCategoriesMap = new LinkedHashMap<String, String>();
	            		
	            		// A repeated id keeps the last name; a missing id or name becomes an empty
	            		// string via optString.
	            		for (int i = 0; i < areas.length(); i++){
							final JSONObject area = (JSONObject) areas.get(i);
							
							if(fromArea)
								sAreasMap.put(area.optString(ID_JSON_KEY), area.optString(NAME_JSON_KEY));
			            	else
			            		sCategoriesMap.put(area.optString(ID_JSON_KEY), area.optString(NAME_JSON_KEY));
	            		}
	            		
	            		saveAreaCategoryMap(ctx, fromArea);
	            		
	            	}else{
	            		// Clears in place here, unlike the success branch which swaps in a new
	            		// map.
	            		if(fromArea && (sAreasMap != null)) sAreasMap.clear(); 
	            		if(!fromArea && (sCategoriesMap != null)) sCategoriesMap.clear();
	            		saveAreaCategoryMap(ctx, fromArea);
	            	}
	            	                	
				}else if (resultJson != null && resultJson.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) > 0){
					//errore elaborazione
	            		removeAreaCategoryMap(ctx, fromArea);
				}else{
					//network error
					loadAreaCategory(ctx, fromArea);
				}
				
				
			}catch (Exception e) {
				// Any failure, including URL encoding, leaves this list's map and stored copy as
				// they were when the exception was thrown.
				e.printStackTrace();
			}
		}

		public static void removeAreaCategoryMap(Context ctx, boolean fromArea){
			// Deletes only the stored JSON; the in-memory map is left untouched.
			SharedPreferences sharedPref = ctx.getSharedPreferences(fromArea ? AREAS : CATEGORIES,Context.MODE_PRIVATE);
			if (sharedPref == null) return;

			sharedPref.edit().remove(fromArea ? AREAS_MAP : CATEGORIES_MAP).commit();
		}
		
		private static void saveAreaCategoryMap(final Context ctx, boolean fromArea){
			SharedPreferences sharedPref = ctx.getSharedPreferences(fromArea ? AREAS : CATEGORIES,Context.MODE_PRIVATE);
			if (sharedPref == null) return;
			
			// Serializes the current map, e.g. {1 -> North} becomes {"1":"North"}.
			String jsonMap = new JSONObject(fromArea ? sAreasMap : sCategoriesMap).toString();
			
			SharedPreferences.Editor editor = sharedPref.edit();
			// Remove and put are each committed synchronously, so this performs two disk writes.
			editor.remove(fromArea ? AREAS_MAP : CATEGORIES_MAP).commit();
			editor.putString(fromArea ? AREAS_MAP : CATEGORIES_MAP, jsonMap).commit();
		}
		
		public static void loadAreaCategory(Context ctx, boolean fromArea){
			SharedPreferences sharedPref = ctx.getSharedPreferences(fromArea ? AREAS : CATEGORIES,Context.MODE_PRIVATE);
			if (sharedPref == null) return;
			
			try{
				// With nothing stored the default "{}" yields an empty map.
				String jsonMap = sharedPref.getString(fromArea ? AREAS_MAP : CATEGORIES_MAP, new JSONObject().toString());
				
				// If parsing fails the exception is thrown before the map is replaced, so the
				// previous in-memory map survives.
				JSONObject jsonMapObject = new JSONObject(jsonMap);
				
				Iterator<String> iterator = jsonMapObject.keys();
				
				if(fromArea)
					sAreasMap = new LinkedHashMap<String, String>();
				else
					sCategoriesMap = new LinkedHashMap<String, String>();
				
				while( iterator.hasNext() ){
					String key = (String)iterator.next();
					
					if(fromArea)
						sAreasMap.put(key, (String) jsonMapObject.getString( key ));
					else
						sCategoriesMap.put(key, (String) jsonMapObject.getString( key ));
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		public static void saveArea(Context ctx, String area){
			SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.shared_pref_name),Context.MODE_PRIVATE);
			if (sharedPref == null) return;
			
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove(AREAS_FILTER).commit();
			editor.putString(AREAS_FILTER, area).commit();
		}
	
		public static void saveCategory(Context ctx, String category){
			SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.shared_pref_name),Context.MODE_PRIVATE);
			if (sharedPref == null) return;

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove(CATEGORIES_FILTER).commit();
			editor.putString(CATEGORIES_FILTER, category).commit();
		}

		/**
		 * "-1" is returned when no area filter has been saved.
		 */
		public static String getSavedArea(Context ctx){
			SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.shared_pref_name),Context.MODE_PRIVATE);
			return sharedPref.getString(AREAS_FILTER, "-1");
		}
	
		/**
		 * "-1" is returned when no category filter has been saved.
		 */
		public static String getSavedCategory(Context ctx){
			SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.shared_pref_name),Context.MODE_PRIVATE);
			return sharedPref.getString(CATEGORIES_FILTER, "-1");
		}

		public static void downloadCategoryResTask(Context ctx){
			
			// Fetched from a fixed endpoint under the base URL with no query parameters.
			String mUrlDownloadCategoryRes = DataHolder.mBaseUrl + "downloadCategoryResources";
			
			try{
				
				WebserviceController wsHelper = WebserviceController.getNewInstance();

				InputStream is = wsHelper.returnInStream(mUrlDownloadCategoryRes);

				if (is != null){
					try{
					
					final String pathToSaveCategories = ctx.getFilesDir().getAbsolutePath() + File.separator;
					final String filenameDownloadCategoryRes = "downloadedCategoryRes";
					
					// The old folder is deleted and the zip expanded only when checkAndSaveFile
					// reports success; otherwise existing resources stay.
					if (Common.checkAndSaveFile(is, pathToSaveCategories + filenameDownloadCategoryRes)){
						
						//DELETE OLD DIR
						File categoryImageFolder = new File(pathToSaveCategories + "categories");
						// Removed first so files missing from the new archive do not linger.
						if(categoryImageFolder.exists())
							Common.deleteRecursive(categoryImageFolder);
						
						//EXPAND NEW VERSION
						Common.unzip(pathToSaveCategories , filenameDownloadCategoryRes, false);

						//DELETE ZIP FILE DOWNLOADED
						File downloadedCategoryRes = new File(pathToSaveCategories + filenameDownloadCategoryRes);
						// The zip is deleted only after unzip has returned.
						if(downloadedCategoryRes.exists())
							downloadedCategoryRes.delete();

					}
					
					}finally{
						// The stream is closed whether saving, deleting or unzipping throws.
						is.close();
					}
				}

			}catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
		
}
