/*
 * Launches CMWDWebviewShell under the PrivacyAgreedPlayer application with the ChangeEnterprise
 * domain and path preferences pointing at a local MockWebServer. It then checks that the download
 * database helper exists and that the shell's WebView last loaded the domain joined with the path.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;


import com.soldenor.mlplayer.common.db.DownloadUtils;
import com.soldenor.wdxuexi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PrivacyAgreedPlayer.class)
public class AppStartTest {

    @Test
    public void launchingTheShellLoadsThePortalWithTheDatabaseReady() throws Exception {
        // The server only provides a real local port for the domain; no responses are queued, and
        // the assertion reads the URL recorded by the shadow WebView.
        MockWebServer server = new MockWebServer();
        server.start();
        String domain = "http://127.0.0.1:" + server.getPort();
        // Written and committed synchronously before the activity is built, so the shell reads
        // them during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("ChangeEnterprise", Context.MODE_PRIVATE)
                .edit().putString("domain", domain).putString("path", "/portal/").commit();

        // setup drives the activity through create, start and resume.
        CMWDWebviewShell shell = Robolectric.buildActivity(CMWDWebviewShell.class).setup().get();

        assertNotNull(DownloadUtils.getInstance().getHelper());
        // The WebView is expected to be the first child of webViewLayout.
        WebView webView = (WebView) ((ViewGroup) shell.findViewById(R.id.webViewLayout)).getChildAt(0);
        assertEquals(domain + "/portal/", shadowOf(webView).getLastLoadedUrl());
        server.shutdown();
    }
}
