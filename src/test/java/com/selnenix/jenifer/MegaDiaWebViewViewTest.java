/*
 * Robolectric tests for the MegaDiaWebViewView activity: each test seeds SharedPreferences where
 * needed, builds and resumes the activity, then drives its WebView through Robolectric shadows.
 * The tests check the loaded URL, the intents started and the view tree. Preferences must be
 * written before launch, because the URL is chosen while the activity is set up. The
 * WebViewClient, the WebChromeClient and the "exec" JavaScript interface are taken from the
 * WebView's shadow and called directly.
 */
package com.selnenix.jenifer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MegaDiaWebViewViewTest {

    /**
     * Uses commit, which writes before returning, and tests call this before launch so the
     * activity finds the value during setup.
     */
    static void store(String file, String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * setup() runs create, start, post-create and resume and makes the window visible, so the
     * activity's start-up work is done when get() returns.
     */
    static ActivityController<MegaDiaWebViewView> launch() {
        return Robolectric.buildActivity(MegaDiaWebViewView.class).setup();
    }

    static WebView webView(MegaDiaWebViewView activity) {
        return activity.findViewById(R.id.mega_dia_web_view);
    }

    @Test
    public void startShowsTheLayoutAndTheOverlayDuringTheCountdown() {
        store("parsedJsonTag", "parsedJsonData", "https://track.example/go");
        MegaDiaWebViewView activity = launch().get();

        assertEquals(R.style.MyCustomStyle, activity.getThemeResId());
        ConstraintLayout container = activity.findViewById(R.id.mega_dia_web_container);
        // The WebView must be a direct child of the constraint container, the same container
        // popups are added to.
        assertEquals(container, webView(activity).getParent());
        LinearLayout overlay = activity.findViewById(R.id.mega_dia_screen_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /**
     * Stores the track link and sets sub ids 9, 10 and 11 to A, B and C, the inputs the first
     * start builds its URL from.
     */
    static void storeTrackLinkAndSubIds() {
        store("parsedJsonTag", "parsedJsonData", "https://track.example/go");
        store("subId9Tag", "subId9", "A");
        store("subId10Tag", "subId10", "B");
        store("subId11Tag", "subId11", "C");
    }

    @Test
    public void firstStartBuildsSavesAndLoadsTheUrl() {
        storeTrackLinkAndSubIds();
        store("deepLinkTag", "_deepLinkData", "myapp://open?campaign=x&ad=7");
        String expected = "https://track.example/go?sub_id_9=A&sub_id_10=B&sub_id_11=C&sub_id_12=C&campaign=x&ad=7";

        assertEquals(expected, shadowOf(webView(launch().get())).getLastLoadedUrl());
        // The built URL is also saved under finalLinkTag_/finalLinkData_, which later starts load
        // as they are.
        assertEquals(expected, RuntimeEnvironment.getApplication()
                .getSharedPreferences("finalLinkTag_", Context.MODE_PRIVATE).getString("finalLinkData_", null));
    }

    @Test
    public void firstStartWithoutDeepLinkAddsNoQuery() {
        storeTrackLinkAndSubIds();
        // With no deep link stored, the URL ends after sub_id_12 and has no trailing separator.
        assertEquals("https://track.example/go?sub_id_9=A&sub_id_10=B&sub_id_11=C&sub_id_12=C",
                shadowOf(webView(launch().get())).getLastLoadedUrl());
    }

    @Test
    public void laterStartLoadsTheSavedFinalLink() {
        // No sub ids are stored here, so the saved final link is loaded verbatim and nothing is
        // rebuilt from the track link.
        store("parsedJsonTag", "parsedJsonData", "https://track.example/go");
        store("finalLinkTag_", "finalLinkData_", "https://track.example/saved?sub_id_9=Z");

        assertEquals("https://track.example/saved?sub_id_9=Z", shadowOf(webView(launch().get())).getLastLoadedUrl());
    }

    /**
     * A main-frame GET without a user gesture; only the URL and the redirect flag vary, and the
     * timer check below depends on the flag.
     */
    static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void linksOpenTheirAppsOrLoadWithReferer() throws Exception {
        MegaDiaWebViewView activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Sends the same four URLs through the String overload and then the WebResourceRequest
        // overload, which must behave alike.
        for (boolean asRequest : new boolean[]{false, true}) {
            String[] urls = {"mailto:help@shop.example", "tel:+100", "https://t.me/joinchat/abc", "https://shop.example/a"};
            // Only the first three URLs start activities; getNextStartedActivity pops them in
            // order.
            Intent[] started = new Intent[3];
            for (int i = 0; i < urls.length; i++) {
                // Every URL returns true, the https one included, because the client loads that
                // page into the WebView itself.
                assertTrue(asRequest ? client.shouldOverrideUrlLoading(webView, request(urls[i], false)) : client.shouldOverrideUrlLoading(webView, urls[i]));
                if (i < started.length) {
                    started[i] = shadowOf(activity).getNextStartedActivity();
                }
            }
            // mailto: becomes a chooser around ACTION_SEND, whose EXTRA_EMAIL holds the address
            // after the scheme.
            assertEquals("Mail to Support", started[0].getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[]{"help@shop.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            // tel: opens the dialer with the same URI, and the t.me link leaves the page as
            // ACTION_VIEW.
            assertEquals(Intent.ACTION_DIAL, started[1].getAction());
            assertEquals(Uri.parse(urls[1]), started[1].getData());
            assertEquals(Intent.ACTION_VIEW, started[2].getAction());
            assertEquals(Uri.parse(urls[2]), started[2].getData());
            // The https link starts nothing and is loaded with a Referer equal to its own URL.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(urls[3], shadowOf(webView).getLastLoadedUrl());
            assertEquals(Map.of("Referer", urls[3]), shadowOf(webView).getLastAdditionalHttpHeaders());
        }

        // Reflection reads the private myTimerTask field: it stays null after the non-redirect
        // loads above and is set once a redirect request arrives.
        Field timerTask = MegaDiaWebViewView.class.getDeclaredField("myTimerTask");
        timerTask.setAccessible(true);
        assertNull(timerTask.get(activity));
        client.shouldOverrideUrlLoading(webView, request("https://shop.example/b", true));
        assertNotNull(timerTask.get(activity));

        // obtainMessage queues nothing, so a queued what=2 shows that resend was sent and
        // dontResend was not; the looper is not idled, so the message stays queued.
        Handler handler = new Handler(Looper.getMainLooper());
        client.onFormResubmission(webView, handler.obtainMessage(1), handler.obtainMessage(2));
        assertFalse(handler.hasMessages(1));
        assertTrue(handler.hasMessages(2));
    }

    /**
     * Requests a non-dialog popup with a user gesture and returns the WebView the chrome client
     * placed in the transport.
     */
    static WebView openPopUp(WebView webView) {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void popUpOpensOverThePageAndClosesOnWindowClose() {
        MegaDiaWebViewView activity = launch().get();
        ConstraintLayout container = activity.findViewById(R.id.mega_dia_web_container);
        int children = container.getChildCount();

        WebView popUp = openPopUp(webView(activity));
        assertEquals(children + 1, container.getChildCount());
        assertSame(popUp, container.getChildAt(children));
        assertTrue(popUp.getSettings().getJavaScriptEnabled());

        shadowOf(popUp).getWebChromeClient().onCloseWindow(popUp);
        assertEquals(children, container.getChildCount());
    }

    /** Stands in for the device's WebView provider, which Robolectric lacks: parseResult as the platform does it. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK with a data URI gives a one-element array; a cancelled result, a null
            // intent or an intent without data gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsTheResultToThePage() {
        MegaDiaWebViewView activity = launch().get();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();

        // With null params, the activity still starts an ACTION_CHOOSER around ACTION_GET_CONTENT
        // for a result.
        assertTrue(chrome.onShowFileChooser(webView, first::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        chrome.onShowFileChooser(webView, second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Uri file = Uri.parse("content://files/1");
        // receiveResult matches the second started intent and goes through onActivityResult, which
        // hands {file} to the second callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, second.get(0));
        // A further result adds nothing, so each callback is used at most once.
        activity.onActivityResult(10032, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, second.size());
    }

    @Test
    public void backClosesThePopUpElseGoesBack() {
        MegaDiaWebViewView activity = launch().get();
        WebView webView = webView(activity);
        ConstraintLayout container = activity.findViewById(R.id.mega_dia_web_container);
        int children = container.getChildCount();
        shadowOf(webView).pushEntryToHistory("https://shop.example/a");
        shadowOf(webView).pushEntryToHistory("https://shop.example/b");
        openPopUp(webView);

        activity.onBackPressed();
        assertEquals(children, container.getChildCount());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals("https://shop.example/a", webView.getUrl());
    }

    @Test
    public void webViewStateSurvivesRecreation() {
        ActivityController<MegaDiaWebViewView> controller = launch();
        shadowOf(webView(controller.get())).pushEntryToHistory("https://shop.example/a");
        shadowOf(webView(controller.get())).pushEntryToHistory("https://shop.example/b");

        controller.recreate();
        WebView restored = webView(controller.get());
        assertEquals(2, restored.copyBackForwardList().getSize());
        assertEquals("https://shop.example/b", restored.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void pageFinishedReportsToTheSdks() throws InterruptedException {
        WebView webView = webView(launch().get());
        AppsFlyerLib.getInstance().setDebugLog(true);
        ShadowLog.clear();

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://shop.example/done");
        // The OneSignal tag update is logged synchronously; the AppsFlyer event is polled for up
        // to 50 × 100 ms = 5 s.
        assertTrue(logged("OneSignal", "modifying tags"));
        for (int wait = 0; wait < 50 && !logged("AppsFlyer_5.4.3", "sendTrackingWithEvent: web"); wait++) {
            Thread.sleep(100); // AppsFlyer sends from its own thread
        }
        assertTrue(logged("AppsFlyer_5.4.3", "sendTrackingWithEvent: web"));
    }

    /**
     * A substring match, so each SDK check depends only on a fragment of its message.
     */
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void bridgeTakesJsonOnTheMainThreadAndRefusesOtherText() throws JSONException {
        MegaDiaWebViewView.MyJavascriptInterface bridge = (MegaDiaWebViewView.MyJavascriptInterface)
                shadowOf(webView(launch().get())).getJavascriptInterface("exec");
        ShadowLog.clear();

        bridge.postMessage("purchase", "{\"sum\":5}");
        assertFalse(logged("WTF", "postMessage"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("WTF", "postMessage"));
        assertThrows(JSONException.class, () -> bridge.postMessage("purchase", "not json"));
    }

    @Test
    public void webViewSettingsAndClients() {
        WebView webView = webView(launch().get());
        WebSettings settings = webView.getSettings();

        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getUserAgentString().endsWith(" MobileAppClient/Android/0.9"));
        assertTrue(shadowOf(webView).getJavascriptInterface("exec") instanceof MegaDiaWebViewView.MyJavascriptInterface);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MegaDiaWebViewView.MyWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MegaDiaWebViewView.MyWebChromeClient);
    }
}
