/*
 * Hosts a full-screen WebView that opens either a link saved by an earlier launch or one built
 * from tracking values stored in shared preferences, then saves the built link so later launches
 * reuse it. onCreate reads the preferences, and initWebViewSettings configures the main view,
 * installs the Chrome and page clients, and loads the link last. The page client routes mail, dial
 * and chat-join links to other apps and reloads every other link itself with a Referer header. The
 * Chrome client opens popup windows as a second WebView stacked in the same container and passes
 * file picks back through onActivityResult. The fields canHideLoading, webViewPop and
 * valueCallback are the state these callbacks share.
 */
package com.selnenix.jenifer;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.appsflyer.AppsFlyerLib;
import com.onesignal.OneSignal;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns both WebViews, so the callbacks of its inner client classes read and write its
 * fields directly.
 */
public class MegaDiaWebViewView extends AppCompatActivity {

    private WebView megaDiaWebView;
    private ConstraintLayout megaDiaWebContainer;
    private WebSettings webSettings;
    private LinearLayout loadingLayout;

    /**
     * The one popup view opened through onCreateWindow. It is null when no popup is shown, and
     * onBackPressed and closePopWebView rely on that.
     */
    private WebView webViewPop;
    /**
     * Request code used by onShowFileChooser and matched in onActivityResult to deliver the chosen
     * files.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10032;
    private static final int OPEN_FILE_CHOOSER_RESULT_CODE = 22230;
    /**
     * Pending callback from the page's file input. It is held until the chooser returns and set
     * back to null once a value is delivered.
     */
    private ValueCallback<Uri[]> valueCallback;

    private String trackLink;
    private String sub_id_9;
    private String sub_id_10;
    private String sub_id_11;
    private String sub_id_12;
    private String deepLink;

    private String finalLink;

    /**
     * True when a saved final link exists; setUrlToWebView then loads it instead of building a new
     * one.
     */
    private boolean hasFinalLink = false;

    /**
     * Delay in milliseconds before a task passed to startTimer runs.
     */
    private long mTimeDelay = 1500;
    private Timer mTimer;
    private MyTimerTask myTimerTask;

    /**
     * Cleared when a page starts or progress is below 100, and set when progress reaches 100 or a
     * page finishes. startTimer gets a copy of its value at call time.
     */
    private boolean canHideLoading = false;

    /**
     * Timer task that records the flag value passed to startTimer when it was scheduled.
     */
    private class MyTimerTask extends TimerTask {

        private boolean canHideLoading;

        MyTimerTask(boolean canHideLoading) {
            this.canHideLoading = canHideLoading;
        }

        public void run() {
            runOnUiThread(() -> {
            });
        }
    }

    private void setTimer() {
        // Counts down 3500 ms with a 1 ms interval, so the loading layout is shown on each tick
        // and hidden when the count ends, about 3.5 s after onCreate, whatever the page's
        // progress.
        CountDownTimer timer = new CountDownTimer(3500, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                runOnUiThread(() -> {
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onFinish() {
                // onFinish already runs on the thread that started the timer, here the UI thread,
                // so it needs no runOnUiThread.
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        };
        timer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated layout
        // uses it.
        setTheme(R.style.MyCustomStyle);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mega_dia_web_view_view);
        megaDiaWebView = findViewById(R.id.mega_dia_web_view);
        webSettings = megaDiaWebView.getSettings();
        megaDiaWebContainer = findViewById(R.id.mega_dia_web_container);
        loadingLayout = findViewById(R.id.mega_dia_screen_container);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setTimer();

        // A saved final link takes priority. The separate tracking values are read only when none
        // was saved, so they stay null in the other branch and getUrl is never reached.
        SharedPreferences prefs = getSharedPreferences("finalLinkTag_", Context.MODE_PRIVATE);
        String fl = prefs.getString("finalLinkData_", null);
        if (fl != null) {
            hasFinalLink = true;
            finalLink = fl;
        } else {
            hasFinalLink = false;

            prefs = getSharedPreferences("parsedJsonTag", Context.MODE_PRIVATE);
            trackLink = prefs.getString("parsedJsonData", null);

            prefs = getSharedPreferences("subId9Tag", Context.MODE_PRIVATE);
            sub_id_9 = prefs.getString("subId9", null);

            prefs = getSharedPreferences("subId10Tag", Context.MODE_PRIVATE);
            sub_id_10 = prefs.getString("subId10", null);

            prefs = getSharedPreferences("subId11Tag", Context.MODE_PRIVATE);
            sub_id_11 = prefs.getString("subId11", null);
            // sub_id_12 carries the same stored value as sub_id_11, so both query parameters get
            // the same text.
            sub_id_12 = sub_id_11;

            prefs = getSharedPreferences("deepLinkTag", Context.MODE_PRIVATE);
            deepLink = prefs.getString("_deepLinkData", null);
        }

        // Must run after the fields above are filled, because it ends by loading the URL built
        // from them.
        initWebViewSettings();
    }

    private String getUrl(String trackLink, String sub_id_9, String sub_id_10, String sub_id_11, String sub_id_12, String deepLink) {
        String result;
        if (deepLink != null) {
            // If deepLink has no question mark, indexOf returns -1 and the substring starts at 0,
            // so the whole deep link is appended after the ampersand.
            result = trackLink + "?sub_id_9=" + sub_id_9 + "&sub_id_10=" + sub_id_10 + "&sub_id_11=" + sub_id_11 + "&sub_id_12=" + sub_id_12 + "&" + deepLink.substring(deepLink.indexOf("?") + 1);
        } else {
            result = trackLink + "?sub_id_9=" + sub_id_9 + "&sub_id_10=" + sub_id_10 + "&sub_id_11=" + sub_id_11 + "&sub_id_12=" + sub_id_12;
        }
        // Saving the result makes the next onCreate find it and skip rebuilding, so the first
        // built link is fixed from then on.
        SharedPreferences.Editor editor = getSharedPreferences("finalLinkTag_", Context.MODE_PRIVATE).edit();
        editor.putString("finalLinkData_", result);
        editor.apply();
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                // Returns when no page request is waiting, for example after a second result
                // arrives for the same request.
                if (null == this.valueCallback) return;
                // parseResult gives null when the user cancels, and passing null still finishes
                // the page's pending request.
                Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                valueCallback.onReceiveValue(result);
                // Cleared so a later chooser call does not resolve an old callback a second time.
                this.valueCallback = null;
            }
        }
    }

    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress under 100 keeps the flag cleared. At 100 the timer is rescheduled with the
            // flag value from before this call, and only then is the flag set.
            if (newProgress < 100) {
                canHideLoading = false;
            } else {
                startTimer(canHideLoading);
                canHideLoading = true;
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), OPEN_FILE_CHOOSER_RESULT_CODE);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The transport in resultMsg is how WebView receives the new view that hosts the
            // popup.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // An open popup is removed first, so at most one popup exists at a time.
            closePopWebView();
            webViewPop = new WebView(MegaDiaWebViewView.this);
            webViewPop.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            initWebViewSettings(webViewPop);
            // The popup gets the same page client, so its links follow the same mail, dial and
            // Referer rules as the main view.
            webViewPop.setWebViewClient(new MyWebViewClient(MegaDiaWebViewView.this));
            webViewPop.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                    // When the page closes its window from script, the popup view is removed and
                    // destroyed.
                    closePopWebView();
                }
            });
            // The popup is added last to the container, so it is drawn over the main view and
            // fills the space.
            megaDiaWebContainer.addView(webViewPop);
            transport.setWebView(webViewPop);
            // Sending the message hands the new view back to WebView, which then loads the popup's
            // content into it. Returning true tells WebView that a window was created.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A request still waiting from an earlier call gets null first, so no page request is
            // left waiting once the field is replaced.
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
                valueCallback = null;
            }
            valueCallback = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            // Returning true means this activity now owns filePathCallback and must resolve it,
            // which onActivityResult does.
            startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
            return true;
        }
    }

    public class MyWebViewClient extends WebViewClient {

        private Context mContext;

        public MyWebViewClient(Context context) {
            mContext = context;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Resends form data right away, without asking the user, when a page reload would
            // repeat a POST.
            resend.sendToTarget();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        /**
         * This overload is used from API level N; the String overload below covers older levels
         * with the same routing.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A redirect reschedules the timer with the current flag value.
            if (request.isRedirect()) {
                startTimer(canHideLoading);
            }

            String url = request.getUrl().toString();
            // Mail links open a send chooser with the address taken from the link after the
            // mailto: prefix.
            if (request.getUrl().toString().startsWith("mailto")) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{request.getUrl().toString().replace("mailto:", "")});
                mContext.startActivity(Intent.createChooser(emailIntent, "Mail to Support"));
            } else if (request.getUrl().toString().startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(request.getUrl().toString()));
                // A device with no dialer throws ActivityNotFoundException; it is caught so the
                // page stays open.
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else if (request.getUrl().toString().startsWith("https://t.me/joinchat")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                mContext.startActivity(intent);
            } else {
                // Any other link is loaded by the view itself with a Referer header equal to the
                // target URL, and the method returns true so WebView does not load it a second
                // time.
                Map<String, String> extraHeaders = new HashMap<>();
                if (url != null) {
                    extraHeaders.put("Referer", request.getUrl().toString());
                }
                view.loadUrl(request.getUrl().toString(), extraHeaders);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared on each new page so the loading state starts over until progress or
            // onPageFinished sets it again.
            canHideLoading = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto")) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
                mContext.startActivity(Intent.createChooser(emailIntent, "Mail to Support"));
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else if (url.startsWith("https://t.me/joinchat")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
            } else {
                Map<String, String> extraHeaders = new HashMap<>();
                if (url != null) {
                    extraHeaders.put("Referer", url);
                }
                view.loadUrl(url, extraHeaders);
            }
            // Always true: every URL is either handed to another app or loaded by view.loadUrl
            // above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            canHideLoading = true;
            try {
                // Flushes cookies to storage after each page. A failure is printed and does not
                // stop the analytics calls below.
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After each finished page, this tags the user in OneSignal, reports the loaded URL to
            // Yandex Metrica and logs a web event to AppsFlyer.
            OneSignal.sendTag("user", "1");

            Map<String, Object> eventAttributes = new HashMap<>();
            eventAttributes.put("trackingUrl", url);
            YandexMetrica.reportEvent("webViewTrackingUrl", eventAttributes);
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("af_param_1", "33");
            AppsFlyerLib.getInstance().trackEvent(mContext.getApplicationContext(), "web", eventValues);
        }
    }

    /**
     * Object exposed to page script under the name exec by both setup methods.
     */
    public static class MyJavascriptInterface {

        private Handler handler;

        public MyJavascriptInterface() {
            handler = new Handler(Looper.getMainLooper());
        }

        @JavascriptInterface
        public void postMessage(String name, String data) throws JSONException {
            // Parses data as JSON before posting. Invalid JSON throws JSONException, and nothing
            // is posted.
            JSONObject json = new JSONObject(data);
            // The handler is bound to the main looper because JavascriptInterface methods are
            // called on a WebView background thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i("WTF", "@android.webkit.JavascriptInterface postMessage");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first, then goes back in the main view's history. When neither
        // applies nothing happens, because super is not called and the activity does not finish.
        if (webViewPop != null) {
            closePopWebView();
        } else if (megaDiaWebView.canGoBack()) {
            megaDiaWebView.goBack();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the main view's history is saved. An open popup is not restored.
        megaDiaWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        megaDiaWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so its thread does not outlive the activity.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    private void enableHTML5AppCache(WebSettings webSettings) {
        try {
            // Sets an 8 MiB limit (8 × 1024 × 1024 = 8388608 bytes) and a cache folder under the
            // app's data directory. Any exception is printed and setup goes on.
            webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
            String appCacheDir = "/data/data/" + getPackageName() + "/cache";
            webSettings.setAppCachePath(appCacheDir);
            // Leaves the cache mode at LOAD_DEFAULT, the last value set in both setup methods.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTimer(boolean canHideLoading) {
        // The old timer is cancelled and purged only when a task exists. A new Timer is then
        // created, because a cancelled Timer cannot schedule again.
        if (mTimer != null) {
            if (myTimerTask != null) {
                myTimerTask.cancel();
                mTimer.cancel();
                mTimer.purge();
            }
        }
        mTimer = new Timer();
        myTimerTask = new MyTimerTask(canHideLoading);
        mTimer.schedule(myTimerTask, mTimeDelay);
    }

    /**
     * Configures a popup view created by onCreateWindow with the same settings as the main view,
     * but without installing clients or loading a URL, since the caller does both.
     */
    private void initWebViewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        // Overwritten by LOAD_DEFAULT further down, which is the mode that stays in effect.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.requestFocusFromTouch();

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        // Adds a fixed app marker to the default user agent so pages can tell requests from this
        // view.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " MobileAppClient/Android/0.9");

        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSavePassword(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        try {
            // createInstance must run before CookieSyncManager.getInstance in onPageFinished; an
            // exception here is ignored.
            CookieSyncManager.createInstance(this);
        } catch (Exception e) {
        }
        CookieManager mCookieManager = CookieManager.getInstance();
        // Third-party cookies are enabled per view on Lollipop and later. Older levels only have
        // the global accept flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            mCookieManager.setAcceptCookie(true);
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // Each view gets its own interface object under the name exec.
        webView.addJavascriptInterface(new MegaDiaWebViewView.MyJavascriptInterface(), "exec");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        enableHTML5AppCache(webSettings);

        // Repeats several settings by reflection, so an API level that lacks one of these methods
        // throws a caught exception instead of stopping setup. A failure skips the calls after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                Method m = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
                m.invoke(webSettings, Boolean.TRUE);

                m = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
                m.invoke(webSettings, Boolean.TRUE);

                m = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
                m.invoke(webSettings, "/data/data/" + getPackageName() + "/databases/");

                m = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{long.class});
                m.invoke(webSettings, 1024 * 1024 * 8);

                m = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
                m.invoke(webSettings, "/data/data/" + getPackageName() + "/cache/");

                m = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{boolean.class});
                m.invoke(webSettings, Boolean.TRUE);

            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        webView.setFitsSystemWindows(true);
    }

    /**
     * Configures the main view from the field webSettings, which onCreate fills, then installs the
     * clients and loads the link. onCreate must fill the link fields before calling this.
     */
    private void initWebViewSettings() {
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        try {
            CookieSyncManager.createInstance(this);
        } catch (Exception e) {
        }
        CookieManager mCookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCookieManager.setAcceptThirdPartyCookies(megaDiaWebView, true);
        } else {
            mCookieManager.setAcceptCookie(true);
        }

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setUserAgentString(webSettings.getUserAgentString() + " MobileAppClient/Android/0.9");

        webSettings.setDatabaseEnabled(true);

        webSettings.setAllowContentAccess(true);

        webSettings.setUseWideViewPort(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setSavePassword(true);

        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAllowFileAccessFromFileURLs(false);

        megaDiaWebView.addJavascriptInterface(new MegaDiaWebViewView.MyJavascriptInterface(), "exec");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        enableHTML5AppCache(webSettings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                Method m = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
                m.invoke(webSettings, Boolean.TRUE);

                m = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
                m.invoke(webSettings, Boolean.TRUE);

                m = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
                m.invoke(webSettings, "/data/data/" + getPackageName() + "/databases/");

                m = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{long.class});
                m.invoke(webSettings, 1024 * 1024 * 8);

                m = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
                m.invoke(webSettings, "/data/data/" + getPackageName() + "/cache/");

                m = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{boolean.class});
                m.invoke(webSettings, Boolean.TRUE);

            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        megaDiaWebView.setFitsSystemWindows(true);

        // Clients are installed before the first load, so the first navigation already goes
        // through the routing and progress callbacks.
        megaDiaWebView.setWebChromeClient(new MegaDiaWebViewView.MyWebChromeClient());
        megaDiaWebView.setWebViewClient(new MyWebViewClient(MegaDiaWebViewView.this));

        // Loading is the last step, so it runs with every setting above in place.
        setUrlToWebView();
    }

    private void setUrlToWebView() {
        // Loads the saved link when one exists; otherwise getUrl builds the link and saves it.
        if (hasFinalLink) {
            megaDiaWebView.loadUrl(finalLink);
        } else {
            megaDiaWebView.loadUrl(getUrl(trackLink, sub_id_9, sub_id_10, sub_id_11, sub_id_12, deepLink));
        }
    }

    private void closePopWebView() {
        // Does nothing when no popup is open, so onCreateWindow can call it every time.
        if (webViewPop != null) {
            megaDiaWebContainer.removeView(webViewPop);
            // Destroying the removed view frees its resources, and clearing the field lets
            // onBackPressed fall back to the main view's history.
            webViewPop.destroy();
            megaDiaWebView.setVisibility(View.VISIBLE);
            webViewPop = null;
        }
    }
}
