/*
 * Exercises the course helpers on real files in a TemporaryFolder, along with one HTTP exchange
 * against MockWebServer.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldenor.mlplayer.common.db.DownloadUtils;
import com.soldenor.mlplayer.utils.LocalScormWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** What the course download does with a courseware's files: its name, its archive, its manifests. */
@RunWith(RobolectricTestRunner.class)
public class CourseFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each entry's content is its own name in UTF-8. The fixed file name means one call per test,
     * since TemporaryFolder.newFile throws when the file already exists.
     */
    private File zip(String... names) throws Exception {
        File zip = folder.newFile("course.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void theArchiveUnpacksInsideTheTarget() throws Exception {
        File target = new File(folder.getRoot(), "c1");
        target.mkdirs();
        // The nested entry requires the res directory to be created under the target.
        assertTrue(DownloadUtils.upZipFile(zip("index.html", "res/a.html").getPath(), target.getPath()));
        assertTrue(new File(target, "res/a.html").isFile());
    }

    @Test
    public void anEntryLeavingTheTargetIsNotWritten() throws Exception {
        File target = new File(folder.getRoot(), "c1");
        target.mkdirs();
        // "../outside.html" resolves next to c1 in the folder root; the helper must return false
        // and write nothing there.
        assertFalse(DownloadUtils.upZipFile(zip("../outside.html").getPath(), target.getPath()));
        assertFalse(new File(folder.getRoot(), "outside.html").exists());
    }

    @Test
    public void theManifestsFirstItemIsTheStartPage() {
        // With two items, the first item's href is expected.
        String manifest = "<scorm><item href=\"index.html\"/><item href=\"second.html\"/></scorm>";
        assertEquals("index.html", DownloadUtils.parseDataForHref(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void theScormVersionComesFromTheManifestTag() throws Exception {
        File course = folder.newFolder("c1");
        // The version comes from the value attribute of the manifest element in c1's
        // imsmanifest.xml.
        Files.write(new File(course, "imsmanifest.xml").toPath(),
                "<manifest value=\"1.2\"><organizations/></manifest>".getBytes(StandardCharsets.UTF_8));
        String root = "file://" + folder.getRoot().getPath();
        assertEquals("1.2", LocalScormWebServer.GetScormVer(root + "/c1/index.html", root));
    }

    @Test
    public void theFileNameComesFromTheServersContentDisposition() throws Exception {
        MockWebServer server = new MockWebServer();
        // The only queued response carries a Content-Disposition header, so the expected name
        // "lesson.zip" differs from the URL path "file".
        server.enqueue(new MockResponse().setHeader("Content-Disposition", "attachment; filename=lesson.zip"));
        server.start();
        try {
            assertEquals("lesson.zip", DownloadUtils.getFileName(server.url("/file?id=1").toString(), "s1"));
        } finally {
            server.shutdown();
        }
    }
}
