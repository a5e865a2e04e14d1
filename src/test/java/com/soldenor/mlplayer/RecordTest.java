/*
 * Drives the shell's record bridge call end to end against a mock HTTP server. setUp opens the
 * recording sheet for callback "rec", record() starts the recorder and fills its output file, and
 * each test then finishes, hides or cancels the recording. Finishing must upload the file with the
 * page's Authorization and Referer values and pass the server's reply to the page, after which an
 * audio file chooser receives that recording. Hiding swaps the sheet for a floating bar, and
 * cancelling from that bar must send no request at all.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static com.soldenor.mlplayer.Shells.lastJs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AlertDialog;

import com.soldenor.wdxuexi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Fixed bytes stand in as the recorded audio, so the upload body can be checked for them byte
     * for byte.
     */
    private static final byte[] AUDIO = "AAC audio frames".getBytes();
    private MockWebServer server;
    private CMWDWebviewShell shell;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // The portal points at the mock server, so the upload made on finishing lands there and
        // can be inspected.
        Shells.portal("http://127.0.0.1:" + server.getPort(), "/portal/");
        DownloadServices.newFiles();
        // Granted before launch so the shell can start recording without waiting on a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shell = Shells.launch();
        // The query carries the header values the upload must send back and the callback id its
        // reply goes to; the encoded space in Authorization is expected unchanged on the request.
        call(shell, "h5container://record?Authorization=Bearer%20t&Referer=http://portal&callbackId=rec");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The sheet is whichever dialog was shown last; the cancel test resets the shadow so the
     * confirm dialog becomes the latest instead.
     */
    private Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }

    /** starts recording; the microphone (a shadow here) writes the audio into the recorder's file */
    private File record() throws Exception {
        sheet().findViewById(R.id.start).performClick();
        Shells.idle();
        // The recorder field is private; reading it by reflection gives the output path the shell
        // chose, which the test fills because the shadow recorder writes nothing.
        Field field = CMWDWebviewShell.class.getDeclaredField("mAttachMediaRecorder");
        field.setAccessible(true);
        File file = new File(shadowOf((MediaRecorder) field.get(shell)).getOutputPath());
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    @Test
    public void finishingUploadsTheRecordingAndThePageGetsTheServersReply() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"url\":\"/f/1.mp3\"}"));
        File file = record();
        // The recording must sit directly inside the app's record directory.
        assertTrue(file.getParent().equals(new File(com.soldenor.mlplayer.utils.FileUtils.getRecordDir()).getPath()));

        sheet().findViewById(R.id.finish).performClick();
        // Fake time on the main looper is moved 600 ms forward so delayed main-thread work after
        // the click can run; the server's reply then arrives asynchronously, hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Shells.await(() -> lastJs(shell).contains("'rec'"));

        assertEquals("javascript:window.jsbridge.call('rec','{\"url\":\"/f/1.mp3\"}')", lastJs(shell));
        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/file/upload/uploadFile", upload.getPath());
        // The header keeps the percent-encoded space exactly as it was given in the bridge URL.
        assertEquals("Bearer%20t", upload.getHeader("Authorization"));
        assertEquals("http://portal", upload.getHeader("Referer"));
        String body = upload.getBody().readUtf8();
        // The multipart body must name the recorded file and carry its bytes.
        assertTrue(body.contains("filename=\"" + file.getName() + "\""));
        assertTrue(body.contains(new String(AUDIO)));

        // an audio file input then gets that recording
        Uri[][] chosen = new Uri[1][];
        // The one-element array holds the chooser's answer, since a lambda cannot assign a local
        // variable.
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        Shells.web(shell).getWebChromeClient().onShowFileChooser(Shells.webView(shell), callback, Shells.fileInput("audio/*"));
        assertArrayEquals(new Uri[]{Uri.fromFile(file)}, chosen[0]);
    }

    @Test
    public void hidingLeavesTheFloatingBarWhichReopensTheSheetWhenTapped() throws Exception {
        record();
        sheet().findViewById(R.id.hide).performClick();
        Shells.idle();
        View bar = shell.findViewById(R.id.audio_float_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The tap is aimed at the centre of the time label so it lands on the bar itself; the
        // cancel button would open a confirm dialog instead.
        View time = shell.findViewById(R.id.audio_float_time); // a tap on the bar, not on its buttons
        float x = time.getLeft() + time.getWidth() / 2f;
        float y = time.getTop() + time.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point form a tap rather than a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(sheet().isShowing());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void cancellingAsksThenStopsWithoutUploading() throws Exception {
        record();
        // Clears the recorded dialogs so getLatestDialog returns the confirm dialog the cancel
        // button opens, not the sheet.
        ShadowDialog.reset();
        shell.findViewById(R.id.audio_float_left_cancel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second of fake time lets the stop complete; the half-second wait on the server then
        // proves no upload was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.GONE, shell.findViewById(R.id.audio_float_layout).getVisibility());
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }
}
