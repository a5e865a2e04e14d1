package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static com.soldenor.mlplayer.Shells.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.soldenor.mlplayer.face.CMFaceLicenseExpUI;
import com.soldenor.mlplayer.face.CMFaceLicenseSuccessUI;
import com.soldenor.wdxuexi.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Native graphics mode is needed because bitmaps are compressed to PNG and their pixels are read
 * back; PrivacyAgreedPlayer stores the privacy setting before CMMPlayer.onCreate runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrivacyAgreedPlayer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {
    private MockWebServer server;
    private CMWDWebviewShell shell;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // The portal is set before launch so that the screen's upload and search requests, which
        // carry relative paths, go to the mock server.
        Shells.portal("http://127.0.0.1:" + server.getPort(), "/portal/");
        shell = Shells.launch();
        // Clears whatever the launch started, so getNextStartedActivity returns only what
        // faceRecognize opens.
        shadowOf(shell).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Sends the URL the page would call, with the token and referer that the upload must later
     * carry, and returns the activity it started; this is null when a dialog comes first, as with
     * state "0".
     */
    private Intent faceRecognize(String state) {
        call(shell, "h5container://faceRecognize?Authorization=tok&Referer=http://portal&flag=1&state=" + state + "&callbackId=face");
        return shadowOf(shell).getNextStartedActivity();
    }

    /** a face image the liveness module kept, with its score in its key */
    private static HashMap<String, ImageInfo> images(Bitmap best) {
        HashMap<String, ImageInfo> map = new HashMap<>();
        // The "_0.5" entry has the lower score in its key; the upload test expects the "_0.9"
        // entry's data, not this one's, which shows the screen picks the higher-scored image.
        ImageInfo worse = new ImageInfo();
        worse.setBase64("bm90IGFuIGltYWdl");
        map.put("bestImage_0_0.5", worse);
        // PNG is lossless, so the colour painted into the bitmap is the colour the success screen
        // later shows.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        best.compress(Bitmap.CompressFormat.PNG, 100, png);
        ImageInfo info = new ImageInfo();
        // NO_WRAP keeps the Base64 on one line, because it is compared character for character
        // with the JSON "image" field of the upload.
        info.setBase64(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        map.put("bestImage_1_0.9", info);
        return map;
    }

    private CMFaceLicenseExpUI completeLiveness(Intent intent, Bitmap face) {
        // setup() runs create, start and resume, so the screen is showing before the result
        // arrives.
        CMFaceLicenseExpUI screen = Robolectric.buildActivity(CMFaceLicenseExpUI.class, intent).setup().get();
        // Calls the liveness callback directly with status OK, the two images and a score of 90,
        // taking the place of the camera-driven module.
        screen.onLivenessCompletion(FaceStatusNewEnum.OK, "ok", images(face), null, 90);
        return screen;
    }

    @Test
    public void faceRecognizeOpensTheFaceScreenByState() {
        // State "0" starts no activity at once: the explanation dialog has to be accepted first.
        assertNull(faceRecognize("0"));
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shell.getString(R.string.dialog_face_not),
                ((TextView) explain.findViewById(android.R.id.message)).getText().toString());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start runs from posted work, so the looper is idled before the intent is read.
        Shells.idle();
        Intent gather = shadowOf(shell).getNextStartedActivity();
        assertEquals(CMFaceLicenseExpUI.class.getName(), gather.getComponent().getClassName());
        assertEquals(0, gather.getIntExtra("faceType", -1));

        // State "100" skips the dialog and opens the same screen in type 0; state "1" opens type 1
        // and passes the token on as faceAuthorization.
        assertEquals(0, faceRecognize("100").getIntExtra("faceType", -1));
        Intent monitor = faceRecognize("1");
        assertEquals(1, monitor.getIntExtra("faceType", -1));
        assertEquals("tok", monitor.getStringExtra("faceAuthorization"));
    }

    @Test
    public void withTheLicenceRefusedTheScreenSaysSoAndChecksNothing() throws Exception {
        CMFaceLicenseExpUI screen = Robolectric.buildActivity(CMFaceLicenseExpUI.class, faceRecognize("100")).setup().get();
        // With the licence check failing, the screen shows the failure toast, leaves the init flag
        // false, sends nothing within 300 ms and stays open.
        assertEquals(shell.getString(R.string.face_license_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(CMMPlayer.mIsInitSuccess);
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aGatheredFaceIsUploadedAndShown() throws Exception {
        // A "code" of "0" is the reply the screen treats as success.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        Bitmap face = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xFF336699);
        CMFaceLicenseExpUI screen = completeLiveness(faceRecognize("100"), face);
        // The screen finishes only after the reply has come, so once it is finishing the request
        // is already recorded.
        Shells.await(screen::isFinishing);

        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/user/api/face/user/add", upload.getPath());
        assertEquals("tok", upload.getHeader("Authorization"));
        assertEquals("http://portal", upload.getHeader("Referer"));
        String image = new JSONObject(upload.getBody().readUtf8()).getJSONArray("image").getString(0);
        // Matching the "_0.9" entry's Base64 shows that only the higher-scored image was sent, as
        // the first item of the "image" array.
        assertEquals(images(face).get("bestImage_1_0.9").getBase64(), image);
        // Result "1" goes back to the page under the callbackId "face" that faceRecognize passed.
        assertEquals("javascript:window.jsbridge.call('face','{ \"result\":\"1\"}')", lastJs(shell));

        // The success screen is started by the face screen, not by the shell, so its intent is
        // read from the screen's shadow.
        Intent success = shadowOf(screen).getNextStartedActivity();
        CMFaceLicenseSuccessUI shown = Robolectric.buildActivity(CMFaceLicenseSuccessUI.class, success).setup().get();
        Bitmap head = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.face_circle_head)).getDrawable()).getBitmap();
        // Pixel (6,6) lies in the middle of the 12x12 bitmap filled with 0xFF336699, so the head
        // view shows the uploaded face itself.
        assertEquals(0xFF336699, head.getPixel(6, 6));
    }

    @Test
    public void aCheckedFaceShowsSuccessThenCloses() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        CMFaceLicenseExpUI screen = completeLiveness(faceRecognize("1"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // In checking mode the test waits for the 'face' callback, not for finishing, because the
        // screen closes only after a delay.
        Shells.await(() -> String.valueOf(lastJs(shell)).contains("'face'"));

        assertEquals("/user/api/face/user/search", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertFalse(screen.isFinishing());
        // The screen is still open after the callback and finishing after one more second of
        // main-looper time, so the close is delayed by at most a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anotherCodeShowsTheServersMessage() throws Exception {
        // Any code other than "0" shows the reply's message as a toast, sends no 'face' callback
        // and leaves the screen open.
        server.enqueue(new MockResponse().setBody("{\"code\":\"12\",\"message\":\"no such face\"}"));
        CMFaceLicenseExpUI screen = completeLiveness(faceRecognize("1"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Shells.await(() -> "no such face".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        assertEquals("no such face", ShadowToast.getTextOfLatestToast());
        assertFalse(String.valueOf(lastJs(shell)).contains("'face'"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aLivenessTimeoutAsksToRetryOrCancel() {
        CMFaceLicenseExpUI screen = Robolectric.buildActivity(CMFaceLicenseExpUI.class, faceRecognize("1")).setup().get();
        // A timeout result comes with no images and a score of 0.
        screen.onLivenessCompletion(FaceStatusNewEnum.DetectRemindCodeTimeout, "timeout", null, null, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is the timeout text followed by the face-authentication text.
        assertEquals(shell.getString(R.string.dialog_face_time_out_msg) + shell.getString(R.string.face_authentication),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels; after the posted work runs, the screen is finishing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shells.idle();
        assertTrue(screen.isFinishing());
    }
}
