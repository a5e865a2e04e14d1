/*
 * Covers the screen bridge calls. captureScreen saves the WebView to a file announced by a
 * media-scanner broadcast. limitScreenReport switches on reports to the page's screenShot callback
 * for screenshots, screen recordings, and the activity leaving and returning.
 * liveModifyAudioSettings asks for permissions, while the chrome client grants the page's
 * microphone only to the portal's origin. Screenshots and recordings are simulated through a
 * FakeMediaStore and a Screenshots folder.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static com.soldenor.mlplayer.Shells.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;

import com.soldenor.wdxuexi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = PrivacyAgreedPlayer.class)
public class ScreenTest {
    /**
     * The report expected for the first screenshot found through the media store: status 1 with an
     * empty message.
     */
    private static final String SHOT = "javascript:window.jsbridge.call('screenShot','{\"status\":\"1\", \"msg\":\"\" }')";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only media-scanner broadcasts are counted, so each saved capture adds exactly one.
     */
    private static List<Intent> scans() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void captureScreenSavesThePageOnceAtATime() throws Exception {
        CMWDWebviewShell shell = Shells.launch();
        // the shadow WebView takes no frame from layout: give it the size a device's page would have
        for (String edge : new String[]{"mRight", "mBottom"}) {
            Field field = View.class.getDeclaredField(edge);
            field.setAccessible(true);
            field.setInt(Shells.webView(shell), 400);
        }
        call(shell, "h5container://captureScreen"); // while the first is saving
        Shells.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(shell.getString(R.string.shot_screen_capture_success), ShadowToast.getTextOfLatestToast());
        // A single scan broadcast shows that exactly one file was saved.
        assertEquals(1, scans().size());
        File saved = new File(Uri.parse(scans().get(0).getDataString()).getPath());
        // The name prefix and non-zero length show the image was actually written.
        assertTrue(saved.getName().startsWith("screenCapture_") && saved.length() > 0);
    }

    @Test
    public void aCaptureOfAPageWithoutSizeFails() {
        CMWDWebviewShell shell = Shells.launch();
        call(shell, "h5container://captureScreen");
        assertEquals(shell.getString(R.string.shot_screen_capture_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(scans().isEmpty());
    }

    @Test
    public void limitedScreenReportsScreenshotsRecordingsAndLeaving() throws Exception {
        // The public Screenshots folder is created so the shell's folder watch has a directory to
        // observe.
        File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        shots.mkdirs();
        FakeMediaStore media = FakeMediaStore.install(folder.getRoot());
        // Launched through a controller so the test can later pause, stop, restart and start the
        // activity.
        ActivityController<CMWDWebviewShell> controller = Shells.launch(null);
        CMWDWebviewShell shell = controller.get();
        call(shell, "h5container://limitScreenReport?state=1");

        File first = new File(shots, "Screenshot_1.png");
        // A new image row under the Screenshots path is reported as a screenshot.
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, first.getPath());
        Shells.idle();
        assertEquals(SHOT, lastJs(shell));

        // A marker script lets the test see whether any report follows it.
        Shells.webView(shell).evaluateJavascript("marker", null);
        first.createNewFile(); // the folder watch sees the same screenshot
        // A 1.5 s wait and an idle give the watch time to react; the marker staying last proves an
        // already reported screenshot is not reported twice.
        Thread.sleep(1500);
        Shells.idle();
        assertEquals("marker", lastJs(shell));
        // A new file name in the folder is reported with status 1 and a non-empty message.
        new File(shots, "Screenshot_2.png").createNewFile();
        Shells.await(() -> !"marker".equals(lastJs(shell)));
        assertEquals("javascript:window.jsbridge.call('screenShot','{\"status\":\"1\", \"msg\":\"截屏\" }')", lastJs(shell));

        // A video row named like a screen recording is reported with status 4.
        media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/ScreenRecord_1.mp4");
        Shells.idle();
        assertEquals("javascript:window.jsbridge.call('screenShot','{\"status\":\"4\", \"msg\":\"\" }')", lastJs(shell));

        // Stopping the activity reports status 2, and restarting it reports status 3.
        controller.pause().stop();
        assertEquals("javascript:window.jsbridge.call('screenShot','{\"status\":\"2\", \"msg\":\"切屏出\" }')", lastJs(shell));
        controller.restart().start();
        assertEquals("javascript:window.jsbridge.call('screenShot','{\"status\":\"3\", \"msg\":\"切屏入\" }')", lastJs(shell));
    }

    @Test
    public void withoutTheLimitNothingIsReported() {
        FakeMediaStore media = FakeMediaStore.install(folder.getRoot());
        CMWDWebviewShell shell = Shells.launch();
        call(shell, "h5container://limitScreenReport?state=0");
        Shells.webView(shell).evaluateJavascript("marker", null);
        // With state 0 the same kind of screenshot row produces no report.
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/Pictures/Screenshots/Screenshot_3.png");
        Shells.idle();
        assertEquals("marker", lastJs(shell));
    }

    /** the page's microphone request from the origin: its granted resources, or null when denied */
    private static String[] microphoneFrom(CMWDWebviewShell shell, String origin) {
        // The holder the anonymous request writes into, so the outcome can be returned after
        // onPermissionRequest.
        String[][] granted = new String[1][];
        PermissionRequest microphone = new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{RESOURCE_AUDIO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = resources;
            }

            @Override
            public void deny() {
                granted[0] = null;
            }
        };
        // The answer is read right after the call, so a request left pending returns null just
        // like a denied one.
        Shells.web(shell).getWebChromeClient().onPermissionRequest(microphone);
        return granted[0];
    }

    @Test
    public void liveAudioSettingsAskForThePermissionsAndThePagesMicrophoneIsGranted() {
        Shells.portal("https://portal", "/clientcn/");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        CMWDWebviewShell shell = Shells.launch();
        call(shell, "h5container://liveModifyAudioSettings");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(shell).getLastRequestedPermission();
        // The confirm button asks with request code 2, with WRITE_EXTERNAL_STORAGE listed first.
        assertEquals(2, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // An origin under the portal domain gets the audio capture resource; another host gets
        // nothing.
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, microphoneFrom(shell, "https://portal/live")[0]);
        assertNull(microphoneFrom(shell, "https://elsewhere.example"));
    }

    @Test
    public void thePagesMicrophoneWaitsForTheSystemsPermission() {
        Shells.portal("https://portal", "/clientcn/");
        CMWDWebviewShell shell = Shells.launch();
        // Without RECORD_AUDIO granted to the app, even the portal's own origin gets no
        // microphone.
        assertNull(microphoneFrom(shell, "https://portal"));
    }
}
