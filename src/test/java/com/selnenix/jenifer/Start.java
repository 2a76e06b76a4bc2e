/*
 * Runs the manifest's launcher activity from the command line under Robolectric. main copies the
 * arguments into system properties and runs this class through JUnitCore in the same JVM. The
 * start method then reads the properties back, stores them with MegaDiaWebViewViewTest.store
 * before launch, and prints the result.
 */
package com.selnenix.jenifer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test (surefire leaves it out): Robolectric as the host launches the launcher activity that the
 * package manager finds from the manifest, with the stored values given on the command line, and prints what the
 * WebView loaded. Arguments: TRACK_LINK SUB_ID_9 SUB_ID_10 SUB_ID_11 [DEEP_LINK].
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * File and key pairs in argument order: args[i] goes to STORED[i], and the fifth pair, the
     * deep link, is optional.
     */
    private static final String[][] STORED = {
            {"parsedJsonTag", "parsedJsonData"}, {"subId9Tag", "subId9"}, {"subId10Tag", "subId10"},
            {"subId11Tag", "subId11"}, {"deepLinkTag", "_deepLinkData"}};

    public static void main(String[] args) {
        // Four values are required; fewer exits with status 2.
        if (args.length < 4) {
            System.err.println("usage: Start TRACK_LINK SUB_ID_9 SUB_ID_10 SUB_ID_11 [DEEP_LINK]");
            System.exit(2);
        }
        // Arguments past the fifth are ignored; each property is "start." plus the preference key.
        for (int i = 0; i < args.length && i < STORED.length; i++) {
            System.setProperty("start." + STORED[i][1], args[i]);
        }
        // Prints the trace of each failure and exits with 0 on success, 1 otherwise.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws ClassNotFoundException {
        for (String[] stored : STORED) {
            String value = System.getProperty("start." + stored[1]);
            // A missing property, such as an omitted deep link, leaves that preference unset, so
            // the first start adds no query.
            if (value != null) {
                MegaDiaWebViewViewTest.store(stored[0], stored[1], value);
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launch intent from the manifest and passes it to buildActivity, so the
        // activity starts as it would from the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView webView = activity.findViewById(R.id.mega_dia_web_view);
        System.out.println("activity: " + launcher.getName());
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("headers: " + shadowOf(webView).getLastAdditionalHttpHeaders());
    }
}
