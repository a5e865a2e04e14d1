/*
 * A process-wide singleton that holds one base64 face image string between screens; it stays set
 * until replaced or cleared by release.
 */
package com.soldenor.mlplayer.face;

/**
 * 在人脸页面之间传递检测到的最佳人脸图片（base64）
 */
public class FaceIntentUtils {

    private static final FaceIntentUtils INSTANCE = new FaceIntentUtils();
    private String mBitmap;

    public static FaceIntentUtils getInstance() {
        return INSTANCE;
    }

    public void setBitmap(String bitmap) {
        mBitmap = bitmap;
    }

    public String getBitmap() {
        return mBitmap;
    }

    public void release() {
        mBitmap = null;
    }
}
