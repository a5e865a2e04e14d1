/*
 * Tests the openWeTools bridge call. When the We package named by the "wePackage" property is
 * installed, the shell starts it directly with the "weAction" action and the session map.
 * Otherwise DetailActivity shows a tools screen that asks a MockWebServer for download details,
 * shows the version and size, downloads the APK and starts the installer. setUp aims the portal at
 * the server and saves a session whose serverurl is base + "/we". Replies are handled off the main
 * thread, so checks poll with Shells.await.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.wdxuexi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class WeToolsTest {
    private MockWebServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server on a free port, and base is its address.
        server = new MockWebServer();
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
        Shells.portal(base, "/portal/");
        DownloadServices.newFiles();
        SharedPreferenceUtils settings = SharedPreferenceUtils.newInstance(new WeakReference<>(RuntimeEnvironment.getApplication()));
        settings.putString("username", "u1");
        settings.putString("sessionid", "s1");
        // This serverurl sends the tools details request to the /we path checked below.
        settings.putString("serverurl", base + "/we");
        settings.putString("eid", "e1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // OpenHelperManager keeps its helper in static state, so it is released after each test.
        OpenHelperManager.releaseHelper();
    }

    /** openWeTools without the We app: the tools screen in the detail activity */
    private ActivityController<DetailActivity> openTools() {
        DownloadServices.bindable();
        CMWDWebviewShell shell = Shells.launch();
        // Clearing first ensures the next started activity is the one from openWeTools.
        shadowOf(shell).clearNextStartedActivities();
        call(shell, "h5container://openWeTools?title=Tools");
        // Robolectric does not start the intent by itself, so the intent the shell started is fed
        // to a new DetailActivity.
        return Robolectric.buildActivity(DetailActivity.class, shadowOf(shell).getNextStartedActivity()).setup();
    }

    private static String installWe() {
        PackageInfo we = new PackageInfo();
        // The package name comes from the same properties the app reads, so the fake app matches
        // what the code looks for.
        we.packageName = CMGlobal.getInstance().readPropertiesURL("wePackage");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(we);
        return we.packageName;
    }

    @Test
    public void withTheWeAppInstalledItIsStartedWithTheSession() {
        String wePackage = installWe();
        CMWDWebviewShell shell = Shells.launch();
        shadowOf(shell).clearNextStartedActivities();
        call(shell, "h5container://openWeTools?title=Tools");

        Intent intent = shadowOf(shell).getNextStartedActivity();
        assertEquals(CMGlobal.getInstance().readPropertiesURL("weAction"), intent.getAction());
        assertEquals(wePackage, intent.getPackage());
        assertTrue(intent.getBooleanExtra("hasAuth", false));
        Map<?, ?> message = (Map<?, ?>) intent.getSerializableExtra("message");
        assertEquals("s1", message.get("sessionid"));
        assertEquals(base + "/we", message.get("dns"));
    }

    @Test
    public void withoutItTheToolsScreenOffersTheDownloadAndInstallsIt() throws Exception {
        String apk = base + "/files/we.apk";
        // Reply with errno 0 and one item giving the APK URL, the version and the size.
        server.enqueue(new MockResponse().setBody("<Service><no>950</no><errno>0</errno><item><weurl>" + apk
                + "</weurl><weversion>3.1</weversion><wesize>12</wesize></item></Service>"));
        DetailActivity detail = openTools().get();
        Button button = detail.findViewById(R.id.down_button);
        // The reply is parsed off the main thread, so the test waits until the button is visible
        // and labelled.
        Shells.await(() -> button.getVisibility() == View.VISIBLE && button.getText().length() > 0);

        RecordedRequest info = server.takeRequest(5, TimeUnit.SECONDS);
        // The session id is sent both as the sid query parameter and as a sid cookie.
        assertEquals("/we?no=950&os=33&sid=s1", info.getPath());
        assertEquals("sid=s1", info.getHeader("Cookie"));
        assertEquals(detail.getString(R.string.course_we) + "3.1", ((TextView) detail.findViewById(R.id.version)).getText().toString());
        // The size text is we_size formatted with the reply's "12", followed by we_num.
        assertEquals(detail.getString(R.string.we_size, "12") + detail.getString(R.string.we_num),
                ((TextView) detail.findViewById(R.id.wesize)).getText().toString());
        assertEquals(detail.getString(R.string.btn_downfix), button.getText().toString());

        server.enqueue(new MockResponse().setBody("we"));
        server.enqueue(new MockResponse().setBody("we"));
        button.performClick();
        // A one-element array lets the lambda hand the intent it found back to the test.
        Intent[] install = new Intent[1];
        Shells.await(() -> (install[0] = shadowOf(detail).getNextStartedActivity()) != null);
        // The installer intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(detail.getString(R.string.btn_downcomplete), button.getText().toString());
    }

    @Test
    public void anErrorReplyShowsTheNetworkErrorAndNoButton() throws Exception {
        // A nonzero errno gives the networkerr toast and leaves the download button GONE.
        server.enqueue(new MockResponse().setBody("<Service><no>950</no><errno>12</errno></Service>"));
        DetailActivity detail = openTools().get();
        Shells.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(detail.getString(R.string.networkerr), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.findViewById(R.id.down_button).getVisibility());
    }

    @Test
    public void theToolsScreenStartsAnInstalledWeAppByItsPackage() {
        DetailActivity detail = openTools().get();
        // The We app is installed only after the screen has opened. The click then starts the app
        // rather than downloading, so the check happens at click time.
        String wePackage = installWe();
        detail.findViewById(R.id.down_button).performClick();

        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(wePackage, intent.getPackage());
        assertEquals("s1", ((Map<?, ?>) intent.getSerializableExtra("message")).get("sessionid"));
    }

    @Test
    public void leavingTheToolsScreenBeforeTheReplyDoesNotCrash() throws Exception {
        // Delaying the headers by 300 ms lets the activity be destroyed before the reply arrives.
        server.enqueue(new MockResponse().setBody("<Service><no>950</no><errno>12</errno></Service>")
                .setHeadersDelay(300, TimeUnit.MILLISECONDS));
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads are captured here. The finally block restores
        // the previous handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            openTools().pause().stop().destroy();
            // The test waits for the request and then sleeps past the 300 ms delay. Shells.idle
            // then runs any queued main-thread work that the late reply posted against the
            // destroyed activity.
            server.takeRequest(5, TimeUnit.SECONDS);
            Thread.sleep(1000);
            Shells.idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }
}
