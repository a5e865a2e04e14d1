/*
 * Runs the scan bridge call through CaptureActivity with a shadow camera. setUp launches the
 * shell, catches the activity it starts for callback "sc", builds it, creates its preview surface
 * and sets a 240x240 preview size. Each test feeds NV21 frames made by frame() into the preview
 * callback, then hands the capture result back to the shell and checks what the page receives. A
 * blank frame must leave the activity open, a QR frame must finish it with RESULT_OK, and a
 * cancelled scan must send nothing.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static com.soldenor.mlplayer.Shells.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.soldenor.mlplayer.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Preview width and height; frame() sizes its buffer and QR matrix from these, so they must
     * match the size set on the camera.
     */
    private static final int W = 240;
    private static final int H = 240;
    private CMWDWebviewShell shell;
    private Intent scan;
    private CaptureActivity capture;
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shell = Shells.launch();
        // Clears earlier starts so the next started activity is the one the scan call opens.
        shadowOf(shell).clearNextStartedActivities();
        call(shell, "h5container://scan?callbackId=sc");
        scan = shadowOf(shell).getNextStartedActivity();
        capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();

        // The preview is the content view's first child; surfaceCreated is sent by hand because
        // the shadow holder never creates a surface itself.
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Field field = CaptureActivity.class.getDeclaredField("mCamera"); // the device's camera
        field.setAccessible(true);
        camera = (Camera) field.get(capture);
        // The preview size is forced to W by H so frames from frame() have the layout the decoder
        // expects.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(W, H);
        camera.setParameters(parameters);
    }

    /** a camera frame (NV21) of a white page, with a QR code of the text when it is given */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a full-size luma plane followed by interleaved chroma at half that size: 240*240
        // = 57600 luma bytes plus 28800 chroma bytes, 86400 in all.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        // Luma 0xFF is white and chroma 128 is neutral, giving a plain white page with no colour.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, W, H);
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    // Dark modules get luma 0, so the code is black on white.
                    if (code.get(x, y)) {
                        nv21[y * W + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void aQrCodeInThePreviewGoesBackToThePage() throws Exception {
        shadowOf(camera).invokePreviewCallback(frame(null));
        // A frame without a code must not end the scan.
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("https://learning.example/course/7"));

        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The capture result is handed to the shell explicitly, as it would be delivered after the
        // activity finishes.
        shadowOf(shell).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("javascript:window.jsbridge.call('sc','https://learning.example/course/7')", lastJs(shell));
    }

    @Test
    public void quotesInTheCodeStayInsideThePagesString() throws Exception {
        shadowOf(camera).invokePreviewCallback(frame("Tom's \\ \"course\""));
        shadowOf(shell).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // The apostrophe and backslash come back escaped so they cannot close or alter the
        // single-quoted argument; double quotes need no escape inside single quotes.
        assertEquals("javascript:window.jsbridge.call('sc','Tom\\'s \\\\ \"course\"')", lastJs(shell));
    }

    @Test
    public void leavingWithoutACodeSendsNothing() throws Exception {
        // The last script before scanning; a cancelled result must leave it unchanged.
        String before = lastJs(shell);
        shadowOf(camera).invokePreviewCallback(frame(null));
        capture.onBackPressed();
        shadowOf(shell).receiveResult(scan, Activity.RESULT_CANCELED, shadowOf(capture).getResultIntent());
        assertEquals(before, lastJs(shell));
    }
}
