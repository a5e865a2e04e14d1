package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soldenor.wdxuexi.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric: CMMPlayer from the manifest, the portal domain stored as the app's
 * "ChangeEnterprise" setting, then the launcher activity. Prints the URL the shell loaded and, for each
 * h5container:// URL given, hands it to the shell's WebViewClient as a page would and prints the answer.
 * mvn -q test-compile exec:exec@start -Dstart="DOMAIN [h5container://ACTION?...]..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * exits 2 without arguments, 1 when the test fails, 0 when it passes.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Start DOMAIN [h5container://ACTION?key=value...]...");
            System.exit(2);
        }
        // the test below runs in Robolectric's own class loader: hand the arguments on as a property
        System.setProperty("start.args", String.join("\n", args));
        // runClasses runs run() under RobolectricTestRunner; each failure's trace goes to stderr.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // args[0] is the domain and the rest are URLs; an argument holding a newline would be
        // split in two here.
        String[] args = System.getProperty("start.args").split("\n");
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // commit() stores the domain synchronously, before the activity below reads it.
        app.getSharedPreferences("ChangeEnterprise", Context.MODE_PRIVATE).edit().putString("domain", args[0]).commit();

        // the manifest's launch intent, so the shell starts as it would from the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CMWDWebviewShell shell = Robolectric.buildActivity(CMWDWebviewShell.class, launch).setup().get();
        WebView webView = (WebView) ((ViewGroup) shell.findViewById(R.id.webViewLayout)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);
        System.out.println("loaded: " + web.getLastLoadedUrl());

        for (int i = 1; i < args.length; i++) {
            // the javascript and toast from before this URL, so only what this URL produced gets
            // printed; the same javascript evaluated again is not printed.
            String js = web.getLastEvaluatedJavascript();
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            web.getWebViewClient().shouldOverrideUrlLoading(webView, args[i]);
            // runs what the shell posted while handling the URL, before its results are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(args[i]);
            if (web.getLastEvaluatedJavascript() != null && !web.getLastEvaluatedJavascript().equals(js)) {
                System.out.println("  javascript: " + web.getLastEvaluatedJavascript());
            }
            if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast() != toast) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
