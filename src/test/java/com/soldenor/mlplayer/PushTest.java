/*
 * Feeds push-notification broadcasts to the app and drives the page's push-message bridge calls,
 * then checks the MessageItem table, the "JPushInterface" preferences and the JavaScript the shell
 * runs. Received pushes are stored unread under the logged-in user; opened ones go to the page and
 * are marked read, or, while no shell is open, start one that stores the message once its page
 * reports ready. Alias and tags are written by the reset calls, and the kept ones are applied
 * after the privacy policy is agreed. The last tests call the database helper's onUpgrade
 * directly.
 */
package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static com.soldenor.mlplayer.Shells.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import com.soldenor.mlplayer.common.db.DatabaseHelper;
import com.soldenor.mlplayer.common.db.DownloadUtils;
import com.soldenor.mlplayer.common.db.MessageItem;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.utils.SharedPreferenceUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = PrivacyAgreedPlayer.class)
public class PushTest {
    /**
     * Broadcast actions for a notification that arrived and for one the user tapped.
     */
    private static final String RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    private static final String OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    @After
    public void tearDown() {
        // OpenHelperManager keeps one shared helper, so it is released after each test.
        OpenHelperManager.releaseHelper();
    }

    /** what JPush's service broadcasts to the app */
    private static void push(String action, String extra) {
        push(action, extra, "hello");
    }

    private static void push(String action, String extra, String text) {
        Application app = RuntimeEnvironment.getApplication();
        // The package name as category lets the app's receiver match; every push carries title
        // "News" and notification id 7.
        Intent intent = new Intent(action).addCategory(app.getPackageName())
                .putExtra("cn.jpush.android.ALERT", text)
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "News")
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 7);
        // A null extra leaves out the JSON that the app reads the id, type and key from.
        if (extra != null) {
            intent.putExtra("cn.jpush.android.EXTRA", extra);
        }
        app.sendBroadcast(intent);
        // Idles so the receiver and its posted work run before the asserts.
        Shells.idle();
    }

    /**
     * The JSON keys map onto the stored fields: "id" to msgId, "cmdtype" to type and "cmdkeys" to
     * key.
     */
    private static final String EXTRA = "{\"cmdtype\":\"course\",\"cmdkeys\":\"c9\",\"id\":\"m1\"}";

    private static CMWDWebviewShell loggedIn(String user) {
        CMWDWebviewShell shell = Shells.launch();
        // The username given here is the user whose messages are stored and listed.
        call(shell, "h5container://loginUserInfo?username=" + user + "&sessionid=s&serverurl=http://we&eid=e");
        return shell;
    }

    private static SharedPreferences jpush() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("JPushInterface", Context.MODE_PRIVATE);
    }

    @Test
    public void aPushArrivingWhileTheShellIsOpenIsStoredUnread() {
        loggedIn("u1");
        // The push is stored under "u1" because that user logged in through the bridge first.
        push(RECEIVED, EXTRA);

        List<MessageItem> messages = MessageItem.getAllMessage("u1");
        assertEquals(1, messages.size());
        MessageItem item = messages.get(0);
        assertEquals("m1", item.msgId);
        assertEquals("hello", item.msg);
        assertEquals("course", item.type);
        assertEquals("c9", item.key);
        // notifyId comes from the NOTIFICATION_ID extra, 7.
        assertEquals(7, item.notifyId);
        assertEquals(0, item.isRead);
    }

    @Test
    public void anOpenedPushGoesToTheOpenPageAndIsRead() {
        CMWDWebviewShell shell = loggedIn("u1");
        push(OPENED, EXTRA);

        // The page gets title, content, cmdType and cmdKey, an empty actionUrl and isForeground
        // false.
        assertEquals("javascript:window.jsbridge.call('doActionForPushMsg','{\"title\":\"News\",\"content\":\"hello\","
                + "\"cmdType\":\"course\",\"cmdKey\":\"c9\",\"actionUrl\":\"\",\"isForeground\":false}')", lastJs(shell));
        assertEquals(1, MessageItem.query("m1", "u1").isRead);
    }

    @Test
    public void quotesInAnOpenedPushStayInsideThePagesString() {
        CMWDWebviewShell shell = loggedIn("u1");
        push(OPENED, EXTRA, "it's \\ \"new\"");

        // The text is JSON-escaped and then escaped again for the single-quoted JavaScript string:
        // the backslash becomes \\ in JSON and \\\\ in the call, the double quote becomes \" and
        // then \\", and the apostrophe, which JSON leaves alone, becomes \'.
        assertEquals("javascript:window.jsbridge.call('doActionForPushMsg','{\"title\":\"News\",\"content\":\"it\\'s \\\\\\\\ \\\\\"new\\\\\"\","
                + "\"cmdType\":\"course\",\"cmdKey\":\"c9\",\"actionUrl\":\"\",\"isForeground\":false}')", lastJs(shell));
    }

    @Test
    public void anOpenedPushStartsAClosedShellWhichStoresItWhenThePageIsReady() {
        // With no shell logged in, the user is taken from the "loginId" in these preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("MiPushClient", Context.MODE_PRIVATE)
                .edit().putString("loginId", "u1").commit();
        // With the shell marked as not in the foreground, tapping the push starts the shell.
        CMWDWebviewShell.isForeground = false;
        push(OPENED, EXTRA);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CMWDWebviewShell.class.getName(), started.getComponent().getClassName());
        // Nothing is stored until the started shell's page is ready.
        assertTrue(MessageItem.getAllMessage("u1").isEmpty());

        CMWDWebviewShell shell = Shells.launch(started).get();
        // The message is stored once the page reports that the bridge is ready.
        call(shell, "h5container://checkBridgeReady?callbackId=cb");
        assertEquals("hello", MessageItem.query("m1", "u1").msg);
    }

    @Test
    public void thePageListsAndReadsTheUsersMessages() throws Exception {
        CMWDWebviewShell shell = loggedIn("u1");
        push(RECEIVED, EXTRA);
        NotificationManager notifications = (NotificationManager) shell.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification with the stored id 7 so that the read call can be seen cancelling
        // it.
        notifications.notify(7, new Notification());

        call(shell, "h5container://allPushMessage?loginname=u1&callbackId=all");
        String js = lastJs(shell);
        assertTrue(js.startsWith("javascript:window.jsbridge.call('all','"));
        // The JSON array lies between the "','" after the callback id and the closing "')".
        JSONArray list = new JSONArray(js.substring(js.indexOf("','") + 3, js.length() - 2));
        assertEquals(1, list.length());
        // List entries use the underscore-prefixed field names.
        assertEquals("m1", list.getJSONObject(0).getString("_id"));
        assertEquals("hello", list.getJSONObject(0).getString("_msg"));
        assertEquals(0, list.getJSONObject(0).getInt("_isread"));

        call(shell, "h5container://readPushMessage?loginname=u1&id=m1&callbackId=read");
        assertEquals("javascript:window.jsbridge.call('read','true')", lastJs(shell));
        assertEquals(1, MessageItem.query("m1", "u1").isRead);
        // Reading a message cancels the notification with its stored id.
        assertNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void thePageDeletesChosenMessagesAndClearsTheRest() {
        CMWDWebviewShell shell = loggedIn("u1");
        push(RECEIVED, EXTRA);
        push(RECEIVED, EXTRA.replace("m1", "m2"));
        push(RECEIVED, EXTRA.replace("m1", "m3"));

        // The delete call takes a URL-encoded JSON object as its query, not key=value pairs.
        call(shell, "h5container://deletePushMessage?" + Uri.encode("{\"loginname\":\"u1\",\"ids\":[\"m1\",\"m2\"]}") + "&callbackId=del");
        assertEquals("javascript:window.jsbridge.call('del','true')", lastJs(shell));
        assertNull(MessageItem.query("m1", "u1"));
        // Deleting m1 and m2 leaves only m3.
        assertEquals(1, MessageItem.getAllMessage("u1").size());

        call(shell, "h5container://clearPushMessage?loginname=u1&callbackId=clear");
        assertEquals("javascript:window.jsbridge.call('clear','true')", lastJs(shell));
        assertTrue(MessageItem.getAllMessage("u1").isEmpty());
    }

    @Test
    public void aliasAndTagsAreSetInJPushOnlyWhenReset() {
        CMWDWebviewShell shell = Shells.launch();
        // resetAlias writes the alias, setAlias leaves it unchanged, and resetAlias with an empty
        // value removes the key.
        call(shell, "h5container://resetAlias?alias=a1");
        assertEquals("a1", jpush().getString("alias", null));
        call(shell, "h5container://setAlias?alias=a2");
        assertEquals("a1", jpush().getString("alias", null));
        call(shell, "h5container://resetAlias?alias=");
        assertFalse(jpush().contains("alias"));

        call(shell, "h5container://resetTags?tags=t1");
        assertEquals(Collections.singleton("t1"), jpush().getStringSet("tags", null));
        // An empty setTags still removes the kept tags.
        call(shell, "h5container://setTags?tags=");
        assertFalse(jpush().contains("tags"));
    }

    @Test
    @Config(application = CMMPlayer.class)
    public void agreeingToThePrivacyPolicyStartsPushAndAppliesTheKeptAliasAndTags() {
        CMWDWebviewShell shell = loggedIn("u1");
        call(shell, "h5container://setAlias?alias=a1");
        call(shell, "h5container://setTags?tags=t1");
        push(RECEIVED, EXTRA);
        // Until the policy is agreed, pushes are not stored and push is not started.
        assertTrue(MessageItem.getAllMessage("u1").isEmpty());
        assertFalse(jpush().getBoolean("started", false));

        call(shell, "h5container://agreePrivacyPolicy");
        assertTrue(SharedPreferenceUtils.newInstance(new WeakReference<>(shell)).getBoolean("privacy_agreement"));
        assertTrue(jpush().getBoolean("started", false));
        // After agreeing, the app has bound a service.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        push(RECEIVED, EXTRA);
        assertEquals(1, MessageItem.getAllMessage("u1").size());

        // The kept alias is not applied at once; it and the tags are set only after five seconds
        // of main-looper time.
        assertFalse(jpush().contains("alias"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("a1", jpush().getString("alias", null));
        assertEquals(Collections.singleton("t1"), jpush().getStringSet("tags", null));
    }

    @Test
    public void aPushWithoutExtraJsonIsNotStored() {
        loggedIn("u1");
        // A push without the extra JSON stores nothing.
        push(RECEIVED, null);
        assertTrue(MessageItem.getAllMessage("u1").isEmpty());
    }

    @Test
    public void anotherUsersMessageIsNotListed() throws Exception {
        // The message arrives while u2 is logged in, so it is stored under u2 and u1's list stays
        // empty.
        loggedIn("u2");
        push(RECEIVED, EXTRA);
        CMWDWebviewShell shell = loggedIn("u1");
        call(shell, "h5container://allPushMessage?loginname=u1&callbackId=all");
        assertEquals("javascript:window.jsbridge.call('all','[]')", lastJs(shell));
    }

    @Test
    public void aMessageStoredTwiceUnderOneIdIsKeptOnce() {
        loggedIn("u1");
        push(RECEIVED, EXTRA);
        // The same id pushed twice gives a single row.
        push(RECEIVED, EXTRA);
        assertEquals(1, MessageItem.getAllMessage("u1").size());
    }

    @Test
    public void upgradingTheDatabaseFrom7To8RebuildsTheMessageTable() throws Exception {
        // Stores m1 for u1 so the upgrade can be seen removing it.
        MessageItem.getOrCreateFromDB("m1", "hello", "t", "k", "now", 0, "", "u1", "", 0);
        DatabaseHelper helper = DownloadUtils.getInstance().getHelper();
        // Upgrading from 7 to 8 drops the old message rows, and the table still accepts new ones.
        helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 7, 8);

        assertTrue(MessageItem.getAllMessage("u1").isEmpty());
        MessageItem.getOrCreateFromDB("m2", "again", "t", "k", "now", 0, "", "u1", "", 0);
        assertEquals(1, MessageItem.getAllMessage("u1").size());
    }

    @Test
    public void upgradingTheDatabaseFrom6To8KeepsTheDownloadsAndAddsTheMessageTable() throws Exception {
        DatabaseHelper helper = DownloadUtils.getInstance().getHelper();
        // One download row that has to survive the upgrade.
        Downloader.getOrCreateFromDB("http://127.0.0.1:9/app.apk", null);
        TableUtils.dropTable(helper.getConnectionSource(), MessageItem.class, true); // version 6 had none
        helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 6, 8);

        // The download row is still there and the newly created message table accepts rows.
        assertEquals(1, helper.getDownloaderDao().countOf());
        MessageItem.getOrCreateFromDB("m2", "again", "t", "k", "now", 0, "", "u1", "", 0);
        assertEquals(1, MessageItem.getAllMessage("u1").size());
    }
}
