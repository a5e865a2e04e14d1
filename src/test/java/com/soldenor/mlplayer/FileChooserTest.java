/*
 * Drives the shell's WebChromeClient file chooser as a page's file input would, and checks where
 * each set of accepted types leads and what the page's ValueCallback receives. Image types open
 * the in-app photo picker filled from FakeMediaStore, video types open the system content picker,
 * mixed types ask first in a SelectDialog, and a bridge call can cancel a pending choice. `chosen`
 * and `answered` record the callback, so that a null answer can be told apart from no answer at
 * all.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.photopicker.fragment.PhotoPickerFragment;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.SelectDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * Each test gets its own folder for the fake store's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FakeMediaStore media;
    private CMWDWebviewShell shell;
    /**
     * A one-element array so that the lambda can store the result the page receives.
     */
    private final Uri[][] chosen = new Uri[1][];
    /**
     * Set on any callback call, so a null result still counts as answered.
     */
    private boolean answered = false;

    @Before
    public void setUp() {
        // Installed before launch so that the picker's queries reach these rows.
        media = FakeMediaStore.install(folder.getRoot());
        shell = Shells.launch();
        // Leaves only the chooser's own intent to be read next.
        shadowOf(shell).clearNextStartedActivities();
    }

    /** a file input on the page accepting these types */
    private void choose(String... types) {
        ValueCallback<Uri[]> callback = value -> {
            answered = true;
            chosen[0] = value;
        };
        Shells.web(shell).getWebChromeClient().onShowFileChooser(Shells.webView(shell), callback, Shells.fileInput(types));
        // Runs posted work so that the dialog or the started activity is in place before the
        // asserts.
        Shells.idle();
    }

    @Test
    public void imagesOpenThePickerAndTheChosenPhotoGoesToThePage() throws Exception {
        File photo = folder.newFile("p1.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A real 4x4 PNG, so this file holds a valid image; the GIF below is an empty file.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.getPath());
        // Stored with type image/gif, which the grid leaves out.
        media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folder.newFile("moving.gif").getPath());

        choose("image/*");
        Intent picker = shadowOf(shell).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, picker).setup().get();
        Shells.idle();
        RecyclerView grid = (RecyclerView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, grid.getAdapter().getItemCount()); // the camera, then the png: no gif
        // Position 1 is the PNG, since the camera tile sits at position 0.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertTrue(detail.isFinishing());
        // Hands the picker's result intent to the shell as the answer to the picker request; the
        // page then gets the photo's path as a file URI.
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, chosen[0]);
    }

    @Test
    public void aPhotoTakenWhileThePickerWasRecreatedIsStillChosen() throws Exception {
        choose("image/*");
        // Hosts the picker fragment kept in CMGlobal in a plain activity, so that the activity can
        // be recreated as the system would.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CMGlobal.getInstance().mDetailFragment).commitNow();
        Shells.idle();
        RecyclerView grid = (RecyclerView) ((ViewGroup) host.get().findViewById(android.R.id.content)).getChildAt(0);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick(); // the camera
        Intent capture = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        host.recreate(); // the system brought the picker back while the camera app was open
        // Creates the file the camera would have saved: the record folder plus the last segment of
        // the EXTRA_OUTPUT URI it was given.
        File taken = new File(FileUtils.getRecordDir(), ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        assertTrue(taken.createNewFile());
        // A null result intent means the fragment has to take the photo's path from state it kept
        // across recreation.
        host.get().getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(1, Activity.RESULT_OK, null);
        Photo chosenPhoto = (Photo) shadowOf(host.get()).getResultIntent()
                .getParcelableArrayListExtra(PhotoPickerFragment.KEY_SELECTED_PHOTOS).get(0);
        assertEquals(taken.getPath(), chosenPhoto.getPath());
    }

    @Test
    public void videosOpenTheSystemPickerAndItsChoiceGoesToThePage() {
        choose("video/mp4");
        Intent picker = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());

        Uri video = Uri.parse("content://media/external/video/media/3");
        // The URI from the result's data reaches the page unchanged.
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[]{video}, chosen[0]);
    }

    @Test
    public void picturesAndVideosAskWhichAndCancellingGivesThePageNothing() {
        choose("image/*", "video/*");
        SelectDialog dialog = (SelectDialog) ShadowDialog.getLatestDialog();
        ViewGroup sheet = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The sheet's second child cancels; the page is then answered with null.
        sheet.getChildAt(1).performClick();

        assertTrue(answered);
        assertNull(chosen[0]);
    }

    @Test
    public void destoryInputGivesAPendingChooserNothing() {
        choose("video/*");
        // The command name is spelled as the shell expects it; a chooser still waiting is answered
        // with null.
        call(shell, "h5container://destoryInput");
        assertTrue(answered);
        assertNull(chosen[0]);
    }
}
