/*
 * Fetches the loader image for this device and caches it as loaderImage.webp in the app's files
 * directory. When the response does not decode as a bitmap, it deletes the cached file instead.
 * The url comes from the download_loader string filled with the session key, device id, platform,
 * app version name, user, manufacturer and model. Errors are printed and ignored, and the task
 * returns null.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class DownloadLoaderTask extends AsyncTask<Object, Void, String> {

	@Override
	protected String doInBackground(Object... params) {
		
		Context context = (Context) params[0];
		// The platform segment is "AndroidTV" on TV devices and "android" otherwise.
		String type = Common.isTV(context) ? "AndroidTV" : "android";
		
		String prefixUrl = DataHolder.mBaseUrl;
		try {
			
			String localUrl = prefixUrl + context.getString(R.string.download_loader, 
																												(StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8")),
																												Common.getDeviceUniqueId(context),
																												type,
																												context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
																												(StringUtils.isEmpty(DataHolder.mUser) ? "null" : URLEncoder.encode(DataHolder.mUser, "utf-8")),
																												Build.MANUFACTURER,
																												Build.MODEL
																												);
			// The full url carries the session key and the user, so only the base url is logged
			Log.d("---dvd---", prefixUrl);
			InputStream is = WebserviceController.getNewInstance().returnInStream(localUrl);
			if (is != null) {
				Bitmap b = BitmapFactory.decodeStream(is);
				// An undecodable response removes any earlier cached image rather than leaving it
				// in place.
				if(b == null) {
					File file = new File(context.getFilesDir().getAbsolutePath()+File.separator+"loaderImage.webp");
					if(file.exists()){
						file.delete();
					}
				} else {
					Common.saveFile(context, b, "loaderImage.webp");
				}
				is.close();
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

}
