/*
 * Downloads one cover bitmap for a TV card view and hands it to the presenter on the UI thread.
 * The url is built from the base url, the attachment path and the session key, with "/cover_crc/"
 * plus the crc inserted when the handle_cover_with_crc resource flag is set. The item's last-issue
 * hash goes to the downloader with it. A null result is replaced by the place_holder drawable
 * before CardPresenter.loadCard is called with this task.
 */
package it.gear.mobilereplica.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import androidx.leanback.widget.ImageCardView;
import android.util.Log;

import com.bumptech.glide.request.RequestOptions;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

/**
 * MobileReplica
 * it.gear.mobilereplica.tasks
 */
public class DownloadCoverTask extends AsyncTask<Object, Void, Bitmap> {

  private CardPresenter cardPresenter;
  private ImageCardView imageCardView;
  private Object item;
  private RequestOptions options;
  String crc;

  /**
   * Params: attachment url path, presenter, card view, item, request options, cover crc. The
   * presenter gets the result on the UI thread.
   */
  @Override
  protected Bitmap doInBackground(Object... params) {

    String hash = null;
    String urlAllegato = (String) params[0];
    cardPresenter = (CardPresenter) params[1];
    imageCardView = (ImageCardView) params[2];
    item = params[3];
    options = (RequestOptions) params[4];
    crc = (String) params[5];
    String url;

    try {

      // A Product supplies its last issue's hash and an Issue supplies its own; any other item, or
      // a Product without a last issue, leaves hash null.
      if (item instanceof Product) {

        if(((Product) item).getLastIssue() != null) {
          hash = ((Product) item).getLastIssue().getLastIssueHash();
        } else {
          hash = null;
		    }
      } else if (item instanceof Issue) {
        hash = ((Issue) item).getLastIssueHash();
      }

      // The crc segment sits between the attachment path and the session key only when this
      // resource flag is true.
      if (imageCardView.getContext().getResources().getBoolean(R.bool.handle_cover_with_crc)){
        url = DataHolder.mBaseUrl + urlAllegato + "/cover_crc/" + crc + "/sessionKey/" + (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));
      } else {
        url = DataHolder.mBaseUrl + urlAllegato + "/sessionKey/" + (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));
      }
      Log.d("--dvd7--", "hash : " + hash);
      // The full url carries the session key, so only its base part is logged
      Log.d("--dvd7--", "url : " + DataHolder.mBaseUrl + urlAllegato);
      Log.d("--dvd7--", "crc : " + crc);
      return MobileReplicaController.getNewInstance().downloadIssueCoverTV(imageCardView.getContext(), url, hash);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      // An encoding failure yields null, which onPostExecute turns into the placeholder image.
      return null;
    }

  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {

    if (bitmap == null) {
      // Covers a failed download, so the card still gets an image.
      bitmap = BitmapFactory.decodeResource(imageCardView.getContext().getResources(), R.drawable.place_holder);
    }

    cardPresenter.loadCard(imageCardView, item, options, bitmap, this);

  }

}
