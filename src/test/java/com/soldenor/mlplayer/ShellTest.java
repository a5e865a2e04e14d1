/*
 * Exercises CMWDWebviewShell against a mock server set as its portal. It covers launching, the
 * launch screen, page load errors, many h5container bridge calls, session saving from
 * loginUserInfo, switching enterprise portals, blank-target links and back-button handling. Most
 * tests launch a shell and send a bridge URL with Shells.call. They then check the last script run
 * in the WebView, or the activity, toast or preference it left behind. Bridge answers take the
 * form window.jsbridge.call(callbackId, value).
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static com.soldenor.mlplayer.Shells.lastJs;
import static com.soldenor.mlplayer.Shells.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.wdxuexi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private MockWebServer server;
    private String domain;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // The loopback address plus the server's random port; tests use it both as the portal
        // domain and as the changeEnterprise target.
        domain = "http://127.0.0.1:" + server.getPort();
        Shells.portal(domain, "/portal/");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Reads the app's settings store, where loginUserInfo writes the session fields.
     */
    private static SharedPreferenceUtils settings() {
        return SharedPreferenceUtils.newInstance(new WeakReference<>(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void firstShellOpensTheLaunchScreenOnceAndItClosesItself() {
        // Resetting the flag mimics a new process; only the first shell launched afterwards starts
        // CMLaunchUI.
        CMGlobal.mEnterLaunchUI = false; // a new process
        CMWDWebviewShell first = Shells.launch();
        Intent launch = shadowOf(first).getNextStartedActivity();
        assertEquals(CMLaunchUI.class.getName(), launch.getComponent().getClassName());
        // A second shell must not start the launch screen again.
        assertNull(shadowOf(Shells.launch()).getNextStartedActivity());

        CMLaunchUI launchUI = Robolectric.buildActivity(CMLaunchUI.class, launch).setup().get();
        // Two seconds of fake time let the launch screen's delayed close run, while the shell
        // stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(launchUI.isFinishing());
        assertFalse(first.isFinishing());
    }

    @Test
    public void weLoginLeadsToAShellThatReturnsOkOnceThePageReportsALogin() {
        // Started with we_login, the launch screen opens a shell carrying the same extra.
        CMLaunchUI launchUI = Robolectric.buildActivity(CMLaunchUI.class,
                new Intent().putExtra("we_login", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent shellIntent = shadowOf(launchUI).getNextStartedActivity();
        assertTrue(shellIntent.getBooleanExtra("we_login", false));

        CMWDWebviewShell shell = Shells.launch(shellIntent).get();
        // With islogin=true, a shell started for we_login finishes with RESULT_OK.
        call(shell, "h5container://loginUserInfo?username=u1&sessionid=s1&serverurl=http://we&eid=e1&islogin=true");
        assertTrue(shell.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shell).getResultCode());
    }

    @Test
    public void portalPageGetsTheBridgeAndItsLoadErrorShowsARefreshLayout() {
        CMWDWebviewShell shell = Shells.launch();
        assertEquals(domain + "/portal/", web(shell).getLastLoadedUrl());

        web(shell).getWebViewClient().onPageStarted(Shells.webView(shell), domain + "/portal/", null);
        // Starting the portal page runs a script that tells the page to load the bridge; the
        // loading layout stays visible until the page calls hideLoadingUI.
        assertEquals("javascript:window.shouldLoadJsBridge = true", lastJs(shell));
        assertEquals(View.VISIBLE, shell.findViewById(R.id.loadingLayout).getVisibility());
        call(shell, "h5container://hideLoadingUI");
        assertEquals(View.GONE, shell.findViewById(R.id.loadingLayout).getVisibility());

        // A failed portal load shows the empty layout, and one tap on it reloads once.
        web(shell).getWebViewClient().onReceivedError(Shells.webView(shell), -2, "net::ERR", domain + "/portal/");
        View empty = shell.findViewById(R.id.emptyLayout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        assertEquals(1, web(shell).getReloadInvocations());
    }

    @Test
    public void bridgeCallsAreAnswered() {
        CMWDWebviewShell shell = Shells.launch();
        // call returns true when the shell handled the URL.
        assertTrue(call(shell, "h5container://checkBridgeReady?callbackId=cb1"));
        assertEquals("javascript:window.jsbridge.call('cb1','true')", lastJs(shell));
        call(shell, "h5container://supportChangeEnterprise?callbackId=cb2");
        assertEquals("javascript:window.jsbridge.call('cb2','true')", lastJs(shell));
        call(shell, "h5container://getRecordStatus?callbackId=cb3");
        // With nothing recorded in this test, getRecordStatus answers code 0 and status 0.
        assertEquals("javascript:window.jsbridge.call('cb3','{\"code\":\"0\", \"status\":\"0\" }')", lastJs(shell));
        call(shell, "h5container://goCreateCoexperience");
        // Sent without a callbackId, this answer goes to 'goCreateCoexperience' with an empty
        // value.
        assertEquals("javascript:window.jsbridge.call('goCreateCoexperience','')", lastJs(shell));
        call(shell, "h5container://GetVersionInformation");
        assertEquals(shell.getString(R.string.abouttext), ShadowToast.getTextOfLatestToast());

        shadowOf(shell).clearNextStartedActivities();
        // downloadFile hands the URL to an ACTION_VIEW intent instead of fetching it inside the
        // shell.
        call(shell, "h5container://downloadFile?url=http://files.example/a.pdf");
        Intent view = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://files.example/a.pdf", view.getDataString());

        // logout finishes the shell and sets the global logout flag.
        call(shell, "h5container://logout");
        assertTrue(shell.isFinishing());
        assertTrue(CMGlobal.getInstance().mLoginUIData.mLogout);
    }

    @Test
    public void loginUserInfoSavesTheSession() {
        CMWDWebviewShell shell = Shells.launch();
        call(shell, "h5container://loginUserInfo?username=u1&sessionid=s1&serverurl=http://we&eid=e1");
        assertEquals("u1", settings().getString("username"));
        assertEquals("s1", settings().getString("sessionid"));
        assertEquals("http://we", settings().getString("serverurl"));
        assertEquals("e1", settings().getString("eid"));
        // The username is also stored as loginId in the MiPushClient preferences.
        assertEquals("u1", shell.getSharedPreferences("MiPushClient", Context.MODE_PRIVATE).getString("loginId", ""));
    }

    @Test
    public void loginUserInfoWithoutSessionidClearsTheSession() {
        CMWDWebviewShell shell = Shells.launch();
        call(shell, "h5container://loginUserInfo?username=u1&sessionid=s1&serverurl=http://we&eid=e1");
        // The second call lacks sessionid, which clears username, sessionid and eid to empty
        // strings; without islogin the shell stays open.
        call(shell, "h5container://loginUserInfo?username=u1&serverurl=http://we&eid=e1");
        assertEquals("", settings().getString("username"));
        assertEquals("", settings().getString("sessionid"));
        assertEquals("", settings().getString("eid"));
        assertFalse(shell.isFinishing());
    }

    @Test
    public void changeEnterpriseLoadsTheNewPortalWhenItsServerAnswers() throws Exception {
        // The single queued reply answers the ping to the suffix path; only a successful reply
        // switches the portal.
        server.enqueue(new MockResponse().setBody("ok"));
        CMWDWebviewShell shell = Shells.launch();
        // domain plus path form the new portal URL, and suffix is the path requested on that
        // domain first.
        call(shell, "h5container://changeEnterprise?domain=" + domain + "&path=/other/&suffix=/ping&callbackId=cb");
        Shells.await(() -> (domain + "/other/").equals(web(shell).getLastLoadedUrl()));

        assertEquals("/ping", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(domain + "/other/", web(shell).getLastLoadedUrl());
        // The new path is kept in the ChangeEnterprise preferences.
        assertEquals("/other/", shell.getSharedPreferences("ChangeEnterprise", Context.MODE_PRIVATE).getString("path", ""));
    }

    @Test
    public void changeEnterpriseAnswersFalseWhenItsServerRefuses() throws Exception {
        // A 404 leaves the portal as it was and answers false to the page.
        server.enqueue(new MockResponse().setResponseCode(404));
        CMWDWebviewShell shell = Shells.launch();
        call(shell, "h5container://changeEnterprise?domain=" + domain + "&path=/other/&suffix=/ping&callbackId=cb");
        Shells.await(() -> lastJs(shell) != null && lastJs(shell).contains("'cb'"));

        assertEquals("javascript:window.jsbridge.call('cb','false')", lastJs(shell));
        assertEquals(domain + "/portal/", web(shell).getLastLoadedUrl());
    }

    @Test
    public void blankTargetLinkOpensInHyperLinkActivityWithThePortalAsReferer() {
        CMWDWebviewShell shell = Shells.launch();
        shadowOf(shell).clearNextStartedActivities();
        // A link carrying wdtarget=_blank opens in HyperLinkActivity, and call reports it as
        // handled.
        assertTrue(call(shell, domain + "/doc?id=1&wdtarget=_blank"));
        Intent intent = shadowOf(shell).getNextStartedActivity();
        assertEquals(HyperLinkActivity.class.getName(), intent.getComponent().getClassName());

        HyperLinkActivity link = Robolectric.buildActivity(HyperLinkActivity.class, intent).setup().get();
        org.robolectric.shadows.ShadowWebView page = shadowOf((android.webkit.WebView) link.findViewById(R.id.webview));
        // The wdtarget=_blank pair is stripped, leaving the trailing "&", and the portal domain is
        // sent as the Referer.
        assertEquals(domain + "/doc?id=1&", page.getLastLoadedUrl());
        assertEquals(domain, page.getLastAdditionalHttpHeaders().get("Referer"));

        // With page history, back in the link activity steps back in the page instead of closing.
        page.setCanGoBack(true);
        link.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(link.isFinishing());
    }

    @Test
    public void backGoesBackInThePageThenNeedsASecondPressToClose() {
        CMWDWebviewShell shell = Shells.launch();
        web(shell).setCanGoBack(true);
        shell.onBackPressed();
        assertEquals(1, web(shell).getGoBackInvocations());

        web(shell).setCanGoBack(false);
        // With no page history, the first press only shows a toast; the second press finishes the
        // shell.
        shell.onBackPressed();
        assertEquals(shell.getString(R.string.backpressagain), ShadowToast.getTextOfLatestToast());
        assertFalse(shell.isFinishing());
        shell.onBackPressed();
        assertTrue(shell.isFinishing());
    }
}
