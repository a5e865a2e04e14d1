/*
 * Checks how DetailActivity handles what BaseActivity.PushFragmentToDetails hands it. The tests
 * cover showing the very fragment pushed, the WebView's mixed-content setting, back going through
 * WebView history before finishing, closing when the intent's "hash" matches no handed-over
 * fragment, and closing on a right fling over flingcontainer.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.wdxuexi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /** what BaseActivity.PushFragmentToDetails starts */
    private static Intent pushed(BaseFragment fragment) {
        CMWDWebviewShell shell = Shells.launch();
        // Drops activities started during launch, so the next started activity is the one from the
        // push.
        shadowOf(shell).clearNextStartedActivities();
        shell.PushFragmentToDetails(fragment);
        return shadowOf(shell).getNextStartedActivity();
    }

    @Test
    public void showsTheHandedFragmentAndBackAsksItFirst() {
        Shells.portal("http://127.0.0.1:9", "/portal/");
        CMSimpleUrlLoaderFragment fragment = CMSimpleUrlLoaderFragment.newInstance("http://127.0.0.1:9/doc", "doc");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, pushed(fragment)).setup().get();
        // assertSame requires the very instance pushed, not a recreated copy.
        assertSame(fragment, detail.getSupportFragmentManager().findFragmentById(android.R.id.content));

        WebView webView = detail.findViewById(R.id.webview);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        ShadowWebView page = shadowOf(webView);
        // While history allows it, back calls goBack once and keeps the activity; once canGoBack
        // is false, back finishes it.
        page.setCanGoBack(true);
        detail.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(detail.isFinishing());
        page.setCanGoBack(false);
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aFragmentThatWasNotHandedOverClosesIt() {
        Intent intent = pushed(CMWeToolsFragment.newInstance(null));
        // Changing the hash by one makes the intent point at no fragment that was handed over.
        intent.putExtra("hash", intent.getIntExtra("hash", 0) + 1);
        assertTrue(Robolectric.buildActivity(DetailActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void aRightFlingOnItsFlingContainerClosesIt() {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, pushed(CMWeToolsFragment.newInstance(null))).setup().get();
        View container = detail.findViewById(R.id.flingcontainer);

        // All three events share down time t.
        long t = SystemClock.uptimeMillis();
        // The pointer moves from x 20 to 260, 240 px right in 20 ms, while y drifts only 4 px, so
        // the gesture is a rightward horizontal fling.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 102, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 260, 104, 0));
        assertTrue(detail.isFinishing());
    }
}
