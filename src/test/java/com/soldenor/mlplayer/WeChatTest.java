package com.soldenor.mlplayer;

import static com.soldenor.mlplayer.Shells.call;
import static com.soldenor.mlplayer.Shells.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.soldenor.learningtest.h5container.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(application = PrivacyAgreedPlayer.class)
public class WeChatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this reset, a share from an earlier test would leave mWxShareFlag true, and the
        // unknown-scene check of false would fail.
        CMGlobal.mWxShareFlag = false;
        CMGlobal.mWxShareCallbackFlag = false;
    }

    /** WeChat on the device: its package, signed with Tencent's certificate (the one the SDK checks) */
    private void installWeChat() {
        // Scanner.next takes only the first whitespace-separated token of the resource as the
        // signature's character form.
        InputStream in = getClass().getClassLoader().getResourceAsStream("wechat-signature.txt");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(new Scanner(in).next())};
        // After this, the shadow package manager reports com.tencent.mm as installed with that
        // signature.
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /**
     * Builds a blank 300x200 PNG and Base64-encodes it with NO_WRAP so it has no line breaks.
     * Uri.encode then escapes '+', '/' and '=' so the value survives as one query parameter.
     */
    private static String image() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Uri.encode(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * This test alone runs under CMMPlayer, so the agreement comes from the agreePrivacyPolicy
     * call below.
     */
    @Test
    @Config(application = CMMPlayer.class)
    public void agreeingToPrivacyRegistersTheAppWithWeChat() {
        installWeChat();
        CMWDWebviewShell shell = Shells.launch();
        call(shell, "h5container://agreePrivacyPolicy");
        // The broadcast must carry both the register action and a _mmessage_content URL holding
        // the app id the app registers with.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(i.getAction())
                        && "weixin://registerapp?appid=YOUR_WX_APP_ID".equals(i.getStringExtra("_mmessage_content"))));
    }

    @Test
    public void shareSendsTheImageToWeChatForTheScene() {
        installWeChat();
        CMWDWebviewShell shell = Shells.launch();
        // Drops activities started during launch, so getNextStartedActivity below returns the one
        // sent to WeChat.
        shadowOf(app).clearNextStartedActivities();
        call(shell, "h5container://share?data=" + image() + "&scene=timeline&callbackId=sh");

        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // scene=timeline must map to WXSceneTimeline; the -1 default makes a missing extra fail
        // the check.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertTrue(CMGlobal.mWxShareFlag);
    }

    @Test
    public void aSuccessfulAnswerFromWeChatReachesThePageWhenTheShellReturns() {
        ActivityController<CMWDWebviewShell> controller = Shells.launch(null);
        CMWDWebviewShell shell = controller.get();
        call(shell, "h5container://share?data=" + image() + "&scene=session&callbackId=sh");
        // Pausing puts the shell in the background, where it sits while WeChat is in front.
        controller.pause();

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // In the WeChat SDK, 0 is the success code (ERR_OK).
        resp.errCode = 0;
        entry.onResp(resp);
        // WXEntryActivity finishes itself once it has handed on the response.
        assertTrue(entry.isFinishing());
        controller.resume();
        // The 'true' answer for callbackId sh is only checked once the shell has resumed.
        assertEquals("javascript:window.jsbridge.call('sh','true')", lastJs(shell));
    }

    @Test
    public void aCancelledShareGivesThePageNothing() {
        ActivityController<CMWDWebviewShell> controller = Shells.launch(null);
        CMWDWebviewShell shell = controller.get();
        call(shell, "h5container://share?data=" + image() + "&scene=session&callbackId=sh");
        controller.pause();

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // -2 is the SDK's user-cancel code (ERR_USER_CANCEL).
        resp.errCode = -2;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        controller.resume();
        // String.valueOf turns a null lastJs, meaning no script was run, into "null", so contains
        // cannot throw.
        assertFalse(String.valueOf(lastJs(shell)).contains("'sh'"));
    }

    @Test
    public void anUnknownSceneAnswersFalseAtOnce() {
        CMWDWebviewShell shell = Shells.launch();
        // "moments" is not a known scene, so the page gets 'false' synchronously, with no WeChat
        // installed and no share flag set.
        call(shell, "h5container://share?data=" + image() + "&scene=moments&callbackId=sh");
        assertEquals("javascript:window.jsbridge.call('sh','false')", lastJs(shell));
        assertFalse(CMGlobal.mWxShareFlag);
    }
}
