package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.soldenor.mlplayer.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ProxyUrlTest {

    @Test
    public void aRecordFolderFileIsServedOnLocalhostAndOtherUrlsStay() throws Exception {
        // Resets cached folders so that getRecordDir points into this test's app.
        DownloadServices.newFiles();
        // Keeps the controller so that the activity can be taken down afterwards.
        ActivityController<CMWDWebviewShell> controller = Shells.launch(null);
        CMWDWebviewShell shell = controller.get();
        File page = new File(FileUtils.getRecordDir(), "course/index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<h1>课件</h1>".getBytes(StandardCharsets.UTF_8));

        String url = shell.proxyUrl(Uri.fromFile(page).toString());
        // The record folder's "course/index.html" maps to the path "/course/index.html".
        assertEquals("http://127.0.0.1:8000/course/index.html", url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            assertEquals(200, conn.getResponseCode());
            // The "\\A" delimiter reads the whole stream as one token, so the body must match
            // exactly.
            assertEquals("<h1>课件</h1>", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            controller.pause().stop().destroy(); // stops the server
        }

        // Checked after destroy: a URL outside the record folder is returned as it came.
        assertEquals("https://portal.example/a", shell.proxyUrl("https://portal.example/a"));
    }
}
