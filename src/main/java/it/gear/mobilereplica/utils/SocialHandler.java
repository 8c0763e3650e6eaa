/*
 * Shows a Material dialog whose custom layout holds a WebView sized to the screen, loading either
 * a URL or an HTML snippet; it also offers a plain message dialog and a connectivity check. The
 * constructor's fields feed initWebView. initDialog must run before any content loads, because it
 * builds the dialog and looks up the WebView. materialDialog is shared by every dialog method, so
 * building a new dialog replaces the reference that closeDialog and isShowing check.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;

public class SocialHandler{

  // Instance Vars
  public MaterialDialog materialDialog;
  private WebView webView;
  /**
   * mLink is a URL when isUrl is true; otherwise it is HTML in which each "§" is replaced with
   * mHeight.
   */
  public String mTitle, mLink, mWidth, mHeight;
  public boolean isUrl;

  // Constructor
  public SocialHandler() {}

  public SocialHandler(String title, String link, String width, String height, boolean isUrl){
    this.mTitle = title;
    this.mLink = link;
    this.mWidth = width;
    this.mHeight = height;
    this.isUrl = isUrl;
  }

  /**
   * Action for social dialogs.
   */
  public void initDialog(Context ctx){
    // The dialog is built and shown before the WebView lookup, because findViewById searches the
    // dialog's inflated custom view.
    initMaterialDialog(ctx);

    // load view of alert dialog
    webView = (WebView) materialDialog.findViewById(R.id.webview);
    initWebView();

    // set width/height dialog
    WindowManager wm = (WindowManager)(ctx.getSystemService(Context.WINDOW_SERVICE));
    Display display = wm.getDefaultDisplay();
    Point size = new Point();

    int height = display.getHeight();
    int width = display.getWidth();

    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(materialDialog.getWindow().getAttributes());
    // The window is 128 pixels narrower and shorter than the display; for example, a 1080x1920
    // display gives a 952x1792 window.
    layoutParams.width = width-128;
    layoutParams.height = height-128;
    materialDialog.getWindow().setAttributes(layoutParams);
  }

  /**
   * Close social dialog.
   */
  public void closeDialog(){
   // Does nothing when no dialog was built or it is already hidden.
   if(materialDialog != null && materialDialog.isShowing()) materialDialog.dismiss();
  }

  /**
   * Get if dialog is showing on screen.
   */
  public boolean isShowing(){
    return (materialDialog != null) ? materialDialog.isShowing() : false;
  }

  /**
   * Init & start web view.
   */
  public void initWebView(){
    // add settings java script enabled
    webView.getSettings().setJavaScriptEnabled(true);

    // load html data or url string
    String htmlData = mLink.replace("§", mHeight);
    // URL mode loads mLink unchanged. HTML mode loads the substituted text with a null base URL,
    // so a link "<iframe height=§>" with mHeight "300" becomes "<iframe height=300>".
    if(isUrl) webView.loadUrl(mLink);
    else webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
  }

  /**
   * Init alert dialog with a message.
   */
  public void initAlertDialog(Context ctx, String message){
    //instance dialog
    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(ctx);
    dialogBuilder.title(R.string.dialog_title);
    dialogBuilder.content(message);
    dialogBuilder.negativeText(R.string.drawer_close);
    dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
      @Override
      public void onNegative(MaterialDialog dialog) {super.onNegative(dialog);}
    });

    materialDialog = dialogBuilder.build();
    materialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    materialDialog.show();
    // A touch outside the dialog cancels it, and the cancel listener then dismisses it.
    materialDialog.setCanceledOnTouchOutside(true); //close when click out
  }

  /**
   * Init WebView dialog.
   */
  public void initMaterialDialog(Context ctx){
    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(ctx);
    dialogBuilder.title(mTitle);
    dialogBuilder.customView(R.layout.custom_alert_webview, false);

    materialDialog = dialogBuilder.build();
    materialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    materialDialog.show();
    materialDialog.setCanceledOnTouchOutside(true); //close when click out
  }

  /**
   * Check if internet connectivity is online.
   */
  public static boolean isOnline(Context ctx) {
    NetworkInfo netInfo = null;
    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    netInfo = cm.getActiveNetworkInfo();
    // No active network gives false; otherwise the result follows whether that network reports it
    // is connected.
    if(netInfo == null) return false;
    else if(netInfo.isConnected()) return true;
    return false;
  }
}
