/*
 * Runs a web-based OAuth login for the device named in the EXT_DEVICE extra and returns an
 * AccessToken to its caller as an activity result. onCreate loads the device's login page in a
 * WebView and binds RequestService. When the WebView is about to follow the device's success
 * redirect, the code is pulled out of that URL and an access-token request is queued on the
 * service. The callback then either finishes with RC_LOGIN_OK_RESULT and the token in
 * EXTRA_ACCESS_TOKEN, or shows an error dialog whose OK button finishes with
 * RC_LOGIN_FAILURE_RESULT.
 */
package com.dradevio.quarorix.settings.externaldevices;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.QuarorixApplication;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.RequestServiceListener;
import com.dradevio.quarorix.connection.requests.settings.luxgeo.GetLuxGEOAccesTokenRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.GetNestAccesTokenRequest;
import com.dradevio.quarorix.helpers.LuxGEOHelper;
import com.dradevio.quarorix.helpers.NestHelper;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;

import java.util.HashMap;
import java.util.Map;

public class OAuthActivity extends QuarorixActivity {

    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";

    public static final String EXT_DEVICE = "EXT_DEVICE";
    /**
     * Result codes read by the caller's onActivityResult; only the OK result carries the
     * EXTRA_ACCESS_TOKEN extra.
     */
    public static final int RC_LOGIN_OK_RESULT = 1;
    public static final int RC_LOGIN_FAILURE_RESULT = 2;

    private static final String TAG = "OAuthActivity";

    /**
     * Set only while the service is bound; login() queues its token request on it.
     */
    private RequestService requestService;

    private String ext_device;

    private ServiceConnection requestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Registers the listener once connected; onDestroy removes it again.
            requestService = ((RequestService.LocalBinder) iBinder).getService();
            requestService.startListening(requestServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            requestService = null;
        }
    };

    private RequestServiceListener requestServiceListener = new RequestServiceListener() {
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this runs first in onCreate.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        ext_device = getIntent().getExtras().getString(EXT_DEVICE);

        setContentView(R.layout.activity_ext_web_view);

        initCloseButton();
        initWebView();

        // Binding is asynchronous, so requestService stays null until onServiceConnected runs.
        bindService(new Intent(this, RequestService.class), requestServiceConnection, BIND_AUTO_CREATE);
    }

    private void initCloseButton() {
        ((ImageButton) findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initWebView() {
        final WebView webView = (WebView) findViewById(R.id.ext_web_view);
        // JavaScript is switched on for the external login page loaded below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The query string may carry the authorization code, so it is not logged
                int queryStart = url.indexOf('?');
                Log.i(TAG, "Ext redirect to: " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
                boolean isQuarorixRedirectURL = false;


                // Matched with contains rather than equals, and "Nest" is tested first, so a value
                // containing both names takes this branch.
                if (ext_device.contains("Nest")) {
                    isQuarorixRedirectURL = NestHelper.isOAUTHSuccessURL(url);
                    if (isQuarorixRedirectURL) {
                        final String code = NestHelper.extractCode(url);
                        login(code);
                    }
                } else {
                    if (ext_device.contains("LP")) {
                        isQuarorixRedirectURL = LuxGEOHelper.isOAUTHSuccessURL(url);
                        if (isQuarorixRedirectURL) {
                            final String code = LuxGEOHelper.extractCode(url);
                            login(code);
                        }
                    }
                }

                // Returning true for the success redirect keeps the WebView from loading it; every
                // other URL loads as normal.
                return isQuarorixRedirectURL;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                OAuthActivity.this.setProgress(newProgress * 1000);
            }
        });

        // If ext_device holds neither name, no page is loaded and the WebView stays empty.
        if (ext_device.contains("Nest")){
            final String url = NestHelper.getWebOAuthURL();
            webView.loadUrl(Utils.resolveUrl(url));
        }else{
            if (ext_device.contains("LP")){
                final String url = LuxGEOHelper.getWebOAuthURL();
                webView.loadUrl(Utils.resolveUrl(url));

            }
        }

    }

    private void login(String code) {
        if (ext_device.contains("Nest")) {
            requestService.addRequestToQueue(new GetNestAccesTokenRequest(code, new Request.RequestListener() {
                @Override
                public void onSuccess(Object... objects) {
                    final AccessToken accessToken = (AccessToken) objects[0];
                    onAccessTokenObtained(accessToken);
                }

                @Override
                public void onFailure(Object... objects) {
                    showErrorAndExit();
                }
            }));
        } else {
            if (ext_device.contains("LP")) {
                // Client id and secret joined for HTTP Basic auth; for example id "a" and secret
                // "b" give "a:b", sent as "Basic YTpi".
                final String userNPwd = QuarorixApplication.getLuxGEOClientId() + ":" + QuarorixApplication.getLuxGEOClientSecret();
                Map<String, String> headers = new HashMap<>();
                // NO_WRAP keeps line breaks out of the encoded text, so the header value stays on
                // one line.
                headers.put("auth", "Basic " + Base64.encodeToString(userNPwd.getBytes(), Base64.NO_WRAP));
                requestService.addRequestToQueue(new GetLuxGEOAccesTokenRequest(code, headers, new Request.RequestListener() {
                    @Override
                    public void onSuccess(Object... objects) {
                        final AccessToken accessToken = (AccessToken) objects[0];
                        onAccessTokenObtained(accessToken);
                    }

                    @Override
                    public void onFailure(Object... objects) {
                        // Logs the first failure object before the dialog; the "Nest" branch shows
                        // the dialog without logging.
                        Log.e(TAG, String.valueOf(objects[0]));
                        showErrorAndExit();
                    }
                }));
            }
        }
    }

    private void onAccessTokenObtained(final AccessToken accessToken) {
        // The token requests call back on RequestService's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent();
                intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
                // LoginActivity reads this code and takes the token from the EXTRA_ACCESS_TOKEN
                // extra.
                setResult(RC_LOGIN_OK_RESULT, intent);
                finish();
            }
        });
    }

    private void showErrorAndExit() {
        // Failure callbacks also arrive off the UI thread, so the dialog is built on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError();
            }
        });
    }

    private void showError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.connection_error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                OAuthActivity.this.setResult(RC_LOGIN_FAILURE_RESULT);
                finish();
            }
        });
        // Not cancelable, so the OK button is the only way out, and it always sets the failure
        // result.
        builder.setCancelable(false);
        // Any exception from show() is swallowed; the activity then stays open and no failure
        // result is set here.
        try {
            builder.show();
        } catch (Exception e) {
            // something bad happed anyway...
        }
    }

    @Override
    protected void onDestroy() {
        // Still null if the service never connected or has disconnected, so there is no listener
        // to remove.
        if (requestService != null) {
            requestService.stopListening(requestServiceListener);
        }
        // Always unbinds, matching the bindService call in onCreate.
        unbindService(requestServiceConnection);
        super.onDestroy();
    }
}
