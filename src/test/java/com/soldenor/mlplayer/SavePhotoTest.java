/*
 * Checks the savePhoto bridge call. A PNG served by a mock server must be downloaded and added to
 * a fake media store, with 'true' sent to the page's callback, while an empty data parameter
 * answers 'false' and adds nothing. The app runs as PrivacyAgreedPlayer with native graphics so
 * bitmaps are really encoded and decoded.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static com.soldenor.mlplayer.Shells.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PrivacyAgreedPlayer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavePhotoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MockWebServer server;
    private FakeMediaStore media;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // The fake store keeps its files under the temporary folder, which JUnit deletes after
        // each test.
        media = FakeMediaStore.install(folder.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Releases the shared ORMLite helper so it does not carry over into the next test.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void aFetchedPhotoIsSavedToTheGallery() throws Exception {
        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // A solid red 8x6 image; PNG is lossless, so the saved file must decode to the same width
        // and colour.
        red.eraseColor(0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
        // no storage or camera permission: this Android saves through the media store
        CMWDWebviewShell shell = Shells.launch();
        String url = "http://127.0.0.1:" + server.getPort() + "/photo.png";
        // The URL is encoded because it is itself a query value containing its own colon and
        // slashes.
        call(shell, "h5container://savePhoto?data=" + Uri.encode(url) + "&callbackId=save");
        Shells.await(() -> lastJs(shell) != null && lastJs(shell).contains("'save'"));

        assertEquals("javascript:window.jsbridge.call('save','true')", lastJs(shell));
        // The first row's DATA column holds the path of the file the media store entry refers to.
        Bitmap saved = BitmapFactory.decodeFile(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertNotNull(saved);
        assertEquals(8, saved.getWidth());
        // (3,3) lies inside the 8x6 image, and every pixel of it must be opaque red.
        assertEquals(0xFFFF0000, saved.getPixel(3, 3));
    }

    @Test
    public void emptyDataAnswersFalse() {
        CMWDWebviewShell shell = Shells.launch();
        call(shell, "h5container://savePhoto?data=&callbackId=save");
        assertEquals("javascript:window.jsbridge.call('save','false')", lastJs(shell));
        assertTrue(media.rows.isEmpty());
    }
}
