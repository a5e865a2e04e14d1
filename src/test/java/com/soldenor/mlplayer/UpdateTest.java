/*
 * Tests the app's update check and its download service against a MockWebServer. The server
 * answers a version check, then serves a fixed APK body with optional range offset, status code,
 * throttling and Content-Disposition, all set by test fields. Each test stores the server as the
 * portal domain, launches the shell and grants storage permission to start the check, or drives
 * CMDownloadService directly. It then polls the main looper until a dialog, a stopped service, a
 * started activity or a file appears. The downloader's database rows are read back through
 * Downloader to check pause, cancel, completion and MD5 handling.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.soldenor.mlplayer.downloader.CMDownloadService;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.wdxuexi.BuildConfig;
import com.soldenor.wdxuexi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * 64 KiB body served as the APK: all 7s except a final 9, so a download cut short or shifted
     * by a range offset does not compare equal.
     */
    private static final byte[] APK = new byte[64 * 1024];

    static {
        Arrays.fill(APK, (byte) 7);
        APK[APK.length - 1] = 9;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    private String domain;
    /**
     * JSON body returned for any request to the version check path.
     */
    private String versionReply;
    /**
     * Any status other than 200 is returned, with no body, for every request that is not a version
     * check.
     */
    private int apkStatus = 200;
    /**
     * Volatile because the dispatcher reads these flags on the server's thread while tests change
     * them mid-download.
     */
    private volatile boolean slow = false;
    private volatile boolean ignoreRange = false;
    private String disposition;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Version checks are answered before apkStatus is consulted, so a failing download
                // still gets a valid version reply.
                if (request.getPath().startsWith("/user/api/version/check")) {
                    return new MockResponse().setBody(versionReply);
                }
                if (apkStatus != 200) {
                    return new MockResponse().setResponseCode(apkStatus);
                }
                String range = request.getHeader("RANGE");
                // The range header has the form "bytes=FROM-...": substring(6) skips "bytes=" up
                // to the dash. For "bytes=1024-65536" the body starts at offset 1024 and the
                // status is 206. With ignoreRange, or no header, the full file is sent with 200.
                int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                MockResponse response = new MockResponse().setResponseCode(from == 0 ? 200 : 206)
                        .setBody(new Buffer().write(Arrays.copyOfRange(APK, from, APK.length)));
                if (disposition != null) {
                    response.setHeader("Content-Disposition", disposition);
                }
                // At 1024 bytes per 50 ms the 64 KiB body takes about 3.2 seconds, long enough to
                // pause partway through.
                return slow ? response.throttleBody(1024, 50, TimeUnit.MILLISECONDS) : response;
            }
        });
        server.start();
        domain = "http://127.0.0.1:" + server.getPort();
        // The shell builds its server URLs from these ChangeEnterprise preferences, so this points
        // it at the mock server.
        Shells.portal(domain, "/portal/");
        DownloadServices.newFiles();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Releases OrmLite's shared helper, which the download rows go through, after each test.
        OpenHelperManager.releaseHelper();
    }

    private String version(int verNo, String isUpgrade) {
        // The reply's verNo is set relative to BuildConfig.INNER_VERSION_CODE, and downUrl points
        // back at this server. isUpgrade "1" gives the forced form tested below, which offers only
        // to close the app.
        return "{\"code\":\"0\",\"data\":{\"pid\":\"33\",\"verName\":\"2.0\",\"verNo\":" + verNo
                + ",\"downUrl\":\"" + domain + "/files/app.apk\",\"verCaption\":\"fixes\",\"isUpgrade\":\"" + isUpgrade + "\"}}";
    }

    /** the system's answer to the shell's storage permission request binds the download service */
    private CMWDWebviewShell checkForUpdate() {
        DownloadServices.bindable();
        CMWDWebviewShell shell = Shells.launch();
        // Dialogs from the launch are cleared, so later checks of the latest dialog see only what
        // the update check shows.
        ShadowDialog.reset();
        // Request code 2 with the storage permission granted is the answer that triggers the
        // update check.
        shell.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return shell;
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        // Shells.await gives up after 200 rounds of 25 ms, about 5 seconds. If no dialog came,
        // this returns null.
        Shells.await(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent awaitStoppedService() throws InterruptedException {
        Intent[] stopped = new Intent[1];
        // The lambda stores into an array slot because it cannot assign a local.
        // getNextStoppedService consumes each record, so it must be kept on the first hit.
        Shells.await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        return stopped[0];
    }

    @Test
    public void aNewerVersionIsOfferedAndItsForcedFormOnlyClosesTheApp() throws Exception {
        versionReply = version(BuildConfig.INNER_VERSION_CODE + 1, "0");
        checkForUpdate();
        AlertDialog dialog = awaitDialog();
        RecordedRequest check = server.takeRequest(5, TimeUnit.SECONDS);
        // The check sends pid 33, taken from the reply, and the app's own version code as ver.
        assertEquals("/user/api/version/check?pid=33&ver=" + BuildConfig.INNER_VERSION_CODE, check.getPath());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains(app.getString(R.string.we_version, "2.0")));
        assertTrue(message.contains("fixes"));
        assertEquals(app.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        versionReply = version(BuildConfig.INNER_VERSION_CODE + 1, "1");
        CMWDWebviewShell forced = checkForUpdate();
        dialog = awaitDialog();
        assertEquals(app.getString(R.string.close_app), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The forced dialog's negative button must finish the shell's activity, not just dismiss
        // the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shells.idle();
        assertTrue(forced.isFinishing());
    }

    @Test
    public void aLowerVersionOffersNothingAndStopsTheService() throws Exception {
        versionReply = version(BuildConfig.INNER_VERSION_CODE - 1, "0");
        checkForUpdate();
        assertEquals(CMDownloadService.class.getName(), awaitStoppedService().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedCheckOffersNothingAndStopsTheService() throws Exception {
        // With the server down the version request fails to connect, and the service must still be
        // stopped.
        server.shutdown();
        checkForUpdate();
        assertEquals(CMDownloadService.class.getName(), awaitStoppedService().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDeclinedVersionIsNotOfferedAgain() throws Exception {
        versionReply = version(BuildConfig.INNER_VERSION_CODE + 1, "0");
        checkForUpdate();
        // Declining must be remembered: the second check with the same verNo stops the service
        // without a new dialog.
        awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitStoppedService();

        checkForUpdate();
        awaitStoppedService();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void okDownloadsTheUpdateAndOpensItsInstallScreen() throws Exception {
        versionReply = version(BuildConfig.INNER_VERSION_CODE + 1, "0");
        CMWDWebviewShell shell = checkForUpdate();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] install = new Intent[1];
        // The download runs in the background, so the test polls until the install intent is
        // started.
        Shells.await(() -> (install[0] = shadowOf(shell).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(FileUtils.getAppUpdateDir(), "app.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The body is written to app.tmp and only appears as app.apk when complete, so no
        // temporary file may remain.
        assertFalse(new File(FileUtils.getAppUpdateDir(), "app.tmp").exists());
    }

    @Test
    public void aServerErrorEndsTheUpdateDownloadInTheFailPath() throws Exception {
        versionReply = version(BuildConfig.INNER_VERSION_CODE + 1, "0");
        apkStatus = 500;
        checkForUpdate();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitStoppedService();
        // A 500 on the APK shows the download-failed toast and leaves no app.apk behind.
        assertEquals(app.getString(R.string.we_downfail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(FileUtils.getAppUpdateDir(), "app.apk").exists());
    }

    /** a slow download of the url, paused from its notification once part of it is in */
    private CMDownloadService pausedDownload(String url) throws Exception {
        slow = true;
        // Builds the service directly rather than through the update dialog.
        CMDownloadService service = org.robolectric.Robolectric.buildService(CMDownloadService.class).create().get();
        File tmp = new File(FileUtils.getAppUpdateDir(), "app.tmp");
        service.startDownload(url, null);
        // The test waits until some bytes are in app.tmp, so the pause lands partway through the
        // throttled body.
        Shells.await(() -> tmp.length() > 0);
        DownloadServices.notificationAction(service, CMDownloadService.PAUSE, url);
        Shells.await(() -> service.findDownloader(url, null).status == Downloader.STATE_PAUSE);
        return service;
    }

    @Test
    public void theNotificationPausesResumesWithARangeAndCancels() throws Exception {
        String url = domain + "/files/app.apk";
        CMDownloadService service = pausedDownload(url);
        File tmp = new File(FileUtils.getAppUpdateDir(), "app.tmp");
        long partial = tmp.length();
        assertTrue(partial > 0 && partial < APK.length);
        // The downloader's currSize must match what is actually on disk, since a resume asks for
        // the range from there.
        assertEquals(partial, service.findDownloader(url, null).currSize);

        slow = false;
        DownloadServices.notificationAction(service, CMDownloadService.RESUME, url);
        File apk = new File(FileUtils.getAppUpdateDir(), "app.apk");
        Shells.await(apk::exists);
        RecordedRequest resumed = null;
        // All recorded requests are drained; the last one taken is the resume request.
        for (int i = server.getRequestCount(); i > 0; i--) {
            resumed = server.takeRequest();
        }
        // The resume asks for bytes from the partial length up to APK.length, and the finished
        // file must still equal the whole body.
        assertEquals("bytes=" + partial + "-" + APK.length, resumed.getHeader("RANGE"));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        slow = true;
        String other = domain + "/files/other.apk";
        File otherTmp = new File(FileUtils.getAppUpdateDir(), "other.tmp");
        service.startDownload(other, null);
        Shells.await(() -> otherTmp.length() > 0);
        DownloadServices.notificationAction(service, CMDownloadService.CANCEL, other);
        // Cancelling deletes the partial file, and the row in the database is left in
        // STATE_CANCEL.
        Shells.await(() -> !otherTmp.exists());
        assertEquals(Downloader.STATE_CANCEL, Downloader.getOrCreateFromDB(other, null).status);
    }

    @Test
    public void aResumeThatTheServerAnswersWithTheWholeFileStartsTheFileAgain() throws Exception {
        String url = domain + "/files/app.apk";
        CMDownloadService service = pausedDownload(url);
        // Pausing an already paused download must not break the later resume.
        DownloadServices.notificationAction(service, CMDownloadService.PAUSE, url); // a second tap

        slow = false;
        // With ignoreRange the server sends the whole file with 200 instead of 206. The result
        // must equal APK, so the partial file is restarted rather than appended to.
        ignoreRange = true;
        DownloadServices.notificationAction(service, CMDownloadService.RESUME, url);
        File apk = new File(FileUtils.getAppUpdateDir(), "app.apk");
        Shells.await(apk::exists);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void notificationActionsBeforeAnyDownloadInANewProcessStartNothingButTheResume() throws Exception {
        String url = domain + "/files/app.apk";
        CMDownloadService service = org.robolectric.Robolectric.buildService(CMDownloadService.class).create().get();
        DownloadServices.notificationAction(service, CMDownloadService.PAUSE, url);
        DownloadServices.notificationAction(service, CMDownloadService.CANCEL, url);
        // In a fresh service PAUSE and CANCEL find nothing to act on and send no request. RESUME
        // alone starts the download from the stored URL.
        assertEquals(0, server.getRequestCount());
        DownloadServices.notificationAction(service, CMDownloadService.RESUME, url);
        Shells.await(new File(FileUtils.getAppUpdateDir(), "app.apk")::exists);
        assertTrue(new File(FileUtils.getAppUpdateDir(), "app.apk").exists());
    }

    @Test
    public void theSessionGoesOnlyToTheAppsOwnServersAndTheServersNameStaysInTheFolder() throws Exception {
        SharedPreferenceUtils settings = SharedPreferenceUtils.newInstance(new WeakReference<>(app));
        settings.putString("sessionid", "s1");
        settings.putString("serverurl", domain + "/we");
        // The server names the file with a path that climbs out of the folder. Only the final
        // name, other.apk, may be used, inside the update folder.
        disposition = "attachment; filename=../../other.apk";
        CMDownloadService service = org.robolectric.Robolectric.buildService(CMDownloadService.class).create().get();
        service.startDownload(domain + "/files/app", null);
        File own = new File(FileUtils.getAppUpdateDir(), "other.apk");
        Shells.await(own::exists);
        assertArrayEquals(APK, Files.readAllBytes(own.toPath()));
        // Each of these downloads makes two requests: the first learns the file name, the second
        // fetches the body.
        server.takeRequest(5, TimeUnit.SECONDS); // the name
        // A URL on the host stored as serverurl gets the session id as the sid cookie.
        assertEquals("sid=s1", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Cookie"));

        own.delete();
        // localhost reaches the same server by another host name, so the stored session must not
        // be sent: no Cookie and no authorization header.
        service.startDownload("http://localhost:" + server.getPort() + "/files/elsewhere", null);
        Shells.await(own::exists);
        server.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest elsewhere = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/files/elsewhere", elsewhere.getPath());
        assertNull(elsewhere.getHeader("Cookie"));
        assertNull(elsewhere.getHeader("authorization"));
    }

    @Test
    public void aCompletedDownloadIsResetWithoutItsMd5OrFileOrWithAnotherMd5() throws Exception {
        String url = domain + "/files/app.apk";
        File apk = new File(FileUtils.getAppUpdateDir(), "app.apk");
        apk.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(apk);
        out.write(APK);
        out.close();
        // The file is written first so its MD5 can be recorded; the row itself starts without one.
        String md5 = FileUtils.getFileMD5(apk);
        Downloader row = Downloader.getOrCreateFromDB(url, null);

        markComplete(row);
        assertEquals(Downloader.STATE_COMPLETE, Downloader.getOrCreateFromDB(url, md5).status);
        assertEquals(Downloader.STATE_COMPLETE, Downloader.getOrCreateFromDB(url, md5).status);
        // A different MD5 resets the completed row to -1 and deletes its file.
        assertEquals(-1, Downloader.getOrCreateFromDB(url, "0123").status);
        assertFalse(apk.exists());

        markComplete(row);
        // Marked complete again with the right MD5, the row still resets to -1 because app.apk no
        // longer exists.
        assertEquals(-1, Downloader.getOrCreateFromDB(url, md5).status); // its file is gone

        Files.write(apk.toPath(), APK);
        markComplete(row);
        // Even with the file back, asking with a null MD5 resets the completed row.
        assertEquals(-1, Downloader.getOrCreateFromDB(url, null).status);
    }

    /**
     * The filename and suffix make the row point at app.apk in the update folder, which
     * getOrCreateFromDB checks when the row is complete.
     */
    private static void markComplete(Downloader row) {
        row.status = Downloader.STATE_COMPLETE;
        row.filename = "app";
        row.suffix = "apk";
        Downloader.update(row);
    }
}
