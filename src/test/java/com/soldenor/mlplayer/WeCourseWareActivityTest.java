/*
 * Tests the activity that hands a saved login session to the We app. The session is saved under
 * username, sessionid, serverurl and eid before the activity is built. Confirm then finishes with
 * result code 3 and a map keyed username, sessionid, dns and customer. Without a session, the
 * message view shows we_logout and confirm opens CMLaunchUI with we_login set. An iskicked extra
 * wipes the saved session and opens the same login screen.
 */
package com.soldenor.mlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.wdxuexi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WeCourseWareActivityTest {

    /**
     * Each call wraps the application in a new SharedPreferenceUtils. The tests rely on values
     * written through one instance being readable through the next.
     */
    private static SharedPreferenceUtils settings() {
        return SharedPreferenceUtils.newInstance(new WeakReference<>(RuntimeEnvironment.getApplication()));
    }

    /**
     * This must run before the activity is built, because the session is already read by the time
     * setup returns.
     */
    private static void saveSession() {
        settings().putString("username", "u1");
        settings().putString("sessionid", "s1");
        settings().putString("serverurl", "http://we");
        settings().putString("eid", "e1");
    }

    @Test
    public void confirmWithASavedSessionHandsItToTheWeApp() {
        saveSession();
        WeCourseWareActivity activity = Robolectric.buildActivity(WeCourseWareActivity.class).setup().get();
        // INVISIBLE, not GONE: with a session the message view keeps its space but shows nothing.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.message).getVisibility());

        activity.findViewById(R.id.confirm).performClick();
        assertTrue(activity.isFinishing());
        // The result code is 3, not RESULT_OK (-1).
        assertEquals(3, shadowOf(activity).getResultCode());
        Map<?, ?> message = (Map<?, ?>) shadowOf(activity).getResultIntent().getSerializableExtra("message");
        assertEquals("u1", message.get("username"));
        assertEquals("s1", message.get("sessionid"));
        // The saved serverurl arrives as "dns" and the eid as "customer".
        assertEquals("http://we", message.get("dns"));
        assertEquals("e1", message.get("customer"));
    }

    @Test
    public void withoutASessionConfirmOpensTheLoginAndBackReturnsNoData() {
        WeCourseWareActivity activity = Robolectric.buildActivity(WeCourseWareActivity.class).setup().get();
        // Robolectric gives each test fresh preferences, so no session exists here.
        assertEquals(activity.getString(R.string.we_logout), ((TextView) activity.findViewById(R.id.message)).getText().toString());

        activity.findViewById(R.id.confirm).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(CMLaunchUI.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("we_login", false));

        // Backing out after the login screen still sets result code 3, but with no data intent.
        activity.onBackPressed();
        assertEquals(3, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void kickedClearsTheSessionAndOpensTheLogin() {
        saveSession();
        WeCourseWareActivity activity = Robolectric.buildActivity(WeCourseWareActivity.class,
                new Intent().putExtra("iskicked", true)).setup().get();
        // The session values are left as empty strings, which getString returns here.
        assertEquals("", settings().getString("sessionid"));
        assertEquals("", settings().getString("username"));
        assertEquals(CMLaunchUI.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
