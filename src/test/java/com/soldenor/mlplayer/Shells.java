package com.soldenor.mlplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.soldenor.wdxuexi.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives CMWDWebviewShell as its page would: h5container:// URLs through its WebViewClient.
 */
class Shells {

    /**
     * commit() writes synchronously, so the domain and path are stored before a shell is launched
     * to read them.
     */
    static void portal(String domain, String path) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ChangeEnterprise", Context.MODE_PRIVATE)
                .edit().putString("domain", domain).putString("path", path).commit();
    }

    /**
     * setup() takes the activity through create, start and resume, so the shell has built its
     * WebView and loaded its page on return.
     */
    static ActivityController<CMWDWebviewShell> launch(Intent intent) {
        return Robolectric.buildActivity(CMWDWebviewShell.class, intent).setup();
    }

    static CMWDWebviewShell launch() {
        return launch(null).get();
    }

    static WebView webView(CMWDWebviewShell shell) {
        // the shell's WebView is the first child of webViewLayout; the cast fails if anything else
        // sits there.
        return (WebView) ((ViewGroup) shell.findViewById(R.id.webViewLayout)).getChildAt(0);
    }

    static ShadowWebView web(CMWDWebviewShell shell) {
        return shadowOf(webView(shell));
    }

    /** hands the URL to the shell as a page's click would, then runs what it posted */
    static boolean call(CMWDWebviewShell shell, String url) {
        // true when the shell took the URL itself; idle() then runs what its handler posted.
        boolean handled = web(shell).getWebViewClient().shouldOverrideUrlLoading(webView(shell), url);
        idle();
        return handled;
    }

    /** what a file input on the page accepting these types hands the shell's chrome client */
    static WebChromeClient.FileChooserParams fileInput(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                // MODE_OPEN picks one existing file; every other property is left empty.
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return types;
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    static String lastJs(CMWDWebviewShell shell) {
        return web(shell).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds (work in the background posts back to it) */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 tries of 25 ms give up after about 5 s without failing, so callers assert the
        // condition themselves afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }
}
