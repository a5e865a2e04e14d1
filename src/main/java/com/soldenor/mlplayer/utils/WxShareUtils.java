/*
 * Decodes a base64 image, builds a WeChat image message with a 150-pixel JPEG thumbnail, and sends
 * it to a chat or the timeline through the open SDK.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.soldenor.mlplayer.CMGlobal;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享
 */
public class WxShareUtils {

    private static final int THUMB_SIZE = 150;

    /**
     * 分享 base64 图片到会话（toSession）或朋友圈
     */
    public static boolean shareImage(Context context, String appId, boolean toSession, String base64) {
        // With no comma, indexOf gives -1, so the whole string is decoded.
        String data = base64.substring(base64.indexOf(',') + 1); // 去掉 data:image/...;base64, 前缀
        // Invalid base64 makes Base64.decode throw IllegalArgumentException; bytes that are not an
        // image give a null bitmap and a false result.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return false;
        }

        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // Scaled to 150x150 regardless of aspect ratio, then compressed as JPEG at quality 80.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        msg.thumbData = out.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
        // Sets the shared flag in CMGlobal before sending; the return value is whether sendReq
        // accepted the request.
        CMGlobal.mWxShareFlag = true;
        return api.sendReq(req);
    }
}
