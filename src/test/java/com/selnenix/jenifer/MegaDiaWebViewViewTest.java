package com.selnenix.jenifer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MegaDiaWebViewViewTest {

    static void store(String file, String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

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
        assertEquals(container, webView(activity).getParent());
        LinearLayout overlay = activity.findViewById(R.id.mega_dia_screen_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void firstStartBuildsSavesAndLoadsTheUrl() {
        store("parsedJsonTag", "parsedJsonData", "https://track.example/go");
        store("subId9Tag", "subId9", "A");
        store("subId10Tag", "subId10", "B");
        store("subId11Tag", "subId11", "C");
        store("deepLinkTag", "_deepLinkData", "myapp://open?campaign=x&ad=7");
        String expected = "https://track.example/go?sub_id_9=A&sub_id_10=B&sub_id_11=C&sub_id_12=C&campaign=x&ad=7";

        assertEquals(expected, shadowOf(webView(launch().get())).getLastLoadedUrl());
        assertEquals(expected, RuntimeEnvironment.getApplication()
                .getSharedPreferences("finalLinkTag_", Context.MODE_PRIVATE).getString("finalLinkData_", null));
    }

    @Test
    public void firstStartWithoutDeepLinkAddsNoQuery() {
        store("parsedJsonTag", "parsedJsonData", "https://track.example/go");
        store("subId9Tag", "subId9", "A");
        store("subId10Tag", "subId10", "B");
        store("subId11Tag", "subId11", "C");

        assertEquals("https://track.example/go?sub_id_9=A&sub_id_10=B&sub_id_11=C&sub_id_12=C",
                shadowOf(webView(launch().get())).getLastLoadedUrl());
    }

    @Test
    public void laterStartLoadsTheSavedFinalLink() {
        store("parsedJsonTag", "parsedJsonData", "https://track.example/go");
        store("finalLinkTag_", "finalLinkData_", "https://track.example/saved?sub_id_9=Z");

        assertEquals("https://track.example/saved?sub_id_9=Z", shadowOf(webView(launch().get())).getLastLoadedUrl());
    }
}
