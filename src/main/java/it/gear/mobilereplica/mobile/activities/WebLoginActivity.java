/*
 * Runs a web login page in a WebView. When a page whose URL contains the configured finish string
 * has loaded, it reads the page title as Base64 AES data, decrypts it with the package name as
 * password and returns the result to the caller. A progress dialog is shown while the WebView
 * navigates to a portal URL and is dismissed once a portal or finish page has loaded. Every exit
 * sets RESULT_OK, and the back key returns an empty "userName". When decryption yields text and no
 * matching user is stored, the data is saved and the "parameter" extra becomes -1 instead of the
 * value passed in.
 */
package it.gear.mobilereplica.mobile.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;

import java.io.UnsupportedEncodingException;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;

public class WebLoginActivity extends AppCompatActivity {
    private WebView mWebView;
    /**
     * Copied from the incoming "parameter" extra and returned unchanged unless login data is
     * saved, in which case it becomes -1.
     */
    private int MSAD_BackType = 0;
    private ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("userName", "");
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A one-element array lets the anonymous client write the title into a local that must be
        // effectively final.
        final String[] pageText = new String[1];
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; getExtras() returning null would throw
        // NullPointerException on this line.
        String mUrl = extras.getString("url");
        MSAD_BackType = extras.getInt("parameter");
        // requestFeature has to run before setContentView, which is called at the end of onCreate.
        getWindow().requestFeature(1); // (1) Remove Title
        mWebView = new WebView(this);
        mWebView.loadUrl(mUrl);
        mWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The null check keeps only one dialog open; returning false lets the WebView load
                // every URL itself.
                if ((progressDialog == null) && (url.contains(getString(R.string.login_msad_portal)))) {
                    progressDialog = new ProgressDialog(WebLoginActivity.this);
                    progressDialog.setMessage(getString(R.string.login_wait_message));
                    progressDialog.show();
                }
                Log.d("MRWEB load", url);
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // WebResourceRequest callbacks come only from Lollipop onward, so this guard
                // matches the string-URL overload used on older platforms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("MRWEB", request.getUrl().toString());
                    if ((progressDialog == null) && (request.getUrl().toString().contains(getString(R.string.login_msad_portal)))) {
                        progressDialog = new ProgressDialog(WebLoginActivity.this);
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.show();
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("MRWEB finish", url);
                // The finish URL is checked first, so a URL containing both strings counts as the
                // finish page.
                if (url.contains(getString(R.string.login_url_finish_msad))) {
                    String title = mWebView.getTitle();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    pageText[0] = String.valueOf(title);
                    finishLogin(pageText[0]);
                } else if ((url.contains(getString(R.string.login_msad_portal))) && (progressDialog != null)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                super.onPageFinished(view, url);
            }
        });
        setContentView(mWebView);
    }

    private void finishLogin(String userData) {
        JNCryptor cryptor = new AES256JNCryptor();
        // Text shorter than 3 characters, such as an empty title, is treated as no data.
        if (userData.length() < 3) {
            userData = "";
        }
        String name = getApplicationContext().getPackageName();
        // This stays empty if decoding or decryption throws, so pageData becomes "" and nothing is
        // saved.
        byte[] decryptedBytesAndroid = new byte[0];
        if (userData.length() > 0) {
            try {
                byte[] encryptedBytes = Base64.decode(userData, Base64.DEFAULT);
                if (encryptedBytes.length > 0) {
                    // userData è cifrato usando il nome del pacchetto come password
                    decryptedBytesAndroid = cryptor.decryptData(encryptedBytes, name.toCharArray());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String pageData = "";
        try {
            pageData = new String(decryptedBytesAndroid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String[] sharedUser = MobileReplicaController.getNewInstance().getUserData(getApplicationContext());
        // Saves only non-empty data, and only when both stored values are the string "null" or the
        // stored second value differs from the package name; for example, stored {"null","null"}
        // saves, while stored {"x", package name} keeps the existing user.
        if (pageData.length() > 0 && ((sharedUser[0].equals("null") && sharedUser[1].equals("null")) || (!sharedUser[1].equals(name)))) {
            MobileReplicaController.getNewInstance();
            MobileReplicaController.saveUserData(getApplicationContext(), pageData, name, true);
            MSAD_BackType = -1;
        }
        Intent mIntent = new Intent();
        mIntent.putExtra("userName", pageData);
        // The package name is returned as "userPassword", the same value that saveUserData stores
        // as the second value.
        mIntent.putExtra("userPassword", name);
        mIntent.putExtra("parameter", MSAD_BackType);
        setResult(RESULT_OK, mIntent);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }
}
