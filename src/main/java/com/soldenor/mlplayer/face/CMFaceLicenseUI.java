/*
 * Runs face liveness detection on front-camera preview frames in a layout built in code: a
 * full-screen SurfaceView with a tips line at the bottom. The camera opens only when the SDK
 * initialised, the activity is resumed, the surface exists and detection has not completed.
 * onResume and surfaceCreated both try to start it, because either can arrive last, and onPause
 * and surfaceDestroyed both stop it. Each frame goes to the SDK's liveness strategy. A successful
 * completion stores the best image's Base64 in mBmpStr, sets mIsCompletion and releases the camera
 * for good.
 */
package com.soldenor.mlplayer.face;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.ILivenessStrategy;
import com.baidu.idl.face.platform.ILivenessStrategyCallback;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.CMMPlayer;
import com.soldenor.wdxuexi.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 人脸活体检测界面：前置相机的预览帧交给人脸 SDK，SDK 按 CMMPlayer 设置的参数检测，
 * 完成后回调 onLivenessCompletion。SDK 未授权时只提示，不检测。
 * faceType：0 采集，1 认证；faceState、faceAuthorization、faceReferer 供子类上传。
 */
public class CMFaceLicenseUI extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback,
        ILivenessStrategyCallback {
    public static final String TAG = CMFaceLicenseUI.class.getSimpleName();

    protected FrameLayout mRootView;
    protected TextView mTipsView;
    /**
     * Read from the "faceType" extra; a missing extra gives 0.
     */
    protected int mType;
    protected String mFaceState;
    protected String mFaceAuthorization;
    protected String mFaceReferer;
    /**
     * Once true, startPreview returns at once and onPreviewFrame ignores frames, so the camera
     * cannot reopen after a result.
     */
    protected boolean mIsCompletion = false;
    /**
     * Stays null until a completion with status OK and at least one image.
     */
    protected String mBmpStr;

    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private ILivenessStrategy mLivenessStrategy;
    /**
     * True only between onResume and onPause, so a surface created while paused does not open the
     * camera.
     */
    private boolean mResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getIntExtra("faceType", 0);
        mFaceState = getIntent().getStringExtra("faceState");
        mFaceAuthorization = getIntent().getStringExtra("faceAuthorization");
        mFaceReferer = getIntent().getStringExtra("faceReferer");

        mRootView = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        mRootView.addView(surfaceView);
        mTipsView = new TextView(this);
        mTipsView.setGravity(Gravity.CENTER);
        // Uses the collect text only for type 0; any other value shows the authentication text.
        mTipsView.setText(mType == 0 ? R.string.face_collect : R.string.face_authentication);
        mRootView.addView(mTipsView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(mRootView);

        // startPreview checks the same flag, so when it is false the camera is never opened.
        if (!CMMPlayer.mIsInitSuccess) {
            // 人脸 SDK 未授权：不检测，不上传
            mTipsView.setText(R.string.face_license_fail);
            toastShow(R.string.face_license_fail);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        startPreview();
    }

    @Override
    protected void onPause() {
        // Cleared before stopping, so a surfaceCreated arriving later cannot reopen the camera.
        mResumed = false;
        stopPreview();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // Covers the case where the surface is created after onResume; when the order is reversed,
        // the onResume call does the work.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera while the holder is still valid, then drops the holder so
        // startPreview waits for a new surface.
        stopPreview();
        mSurfaceHolder = null;
    }

    private void startPreview() {
        // The mCamera check stops a second open when onResume and surfaceCreated both succeed.
        if (!CMMPlayer.mIsInitSuccess || !mResumed || mIsCompletion || mSurfaceHolder == null || mCamera != null) {
            return;
        }
        try {
            // Stays 0 when no camera faces front; otherwise the loop keeps the last front camera
            // found, e.g. back camera 0 and front camera 1 give 1.
            int cameraId = 0; // 前置摄像头的编号
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) cameraId = i;
            }
            mCamera = Camera.open(cameraId);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            // Created only after the preview starts, so frames arriving before this are dropped by
            // the null check in onPreviewFrame.
            mLivenessStrategy = FaceSDKManager.getInstance().getLivenessStrategyModule(this);
        } catch (Exception e) {
            e.printStackTrace();
            // Releases whatever was opened, so a later onResume or surfaceCreated can try again
            // from a clean state.
            stopPreview();
        }
    }

    private void stopPreview() {
        if (mCamera != null) {
            // The frame callback is detached before release, so no frame reaches this activity for
            // a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mLivenessStrategy != null) {
            mLivenessStrategy.reset();
            mLivenessStrategy = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames pass only while a strategy exists and no result has been taken.
        if (mLivenessStrategy != null && !mIsCompletion) {
            mLivenessStrategy.livenessStrategy(data);
        }
    }

    /**
     * 检测完成时保留得分最高的人脸图片（键的最后一段是得分）
     */
    @Override
    public void onLivenessCompletion(FaceStatusNewEnum status, String message,
                                     HashMap<String, ImageInfo> base64ImageMap,
                                     HashMap<String, ImageInfo> base64ImageCropMap, int score) {
        // Any status other than OK only updates the tips; the camera keeps running, so detection
        // goes on.
        if (status != FaceStatusNewEnum.OK) {
            if (message != null) {
                mTipsView.setText(message);
            }
            return;
        }
        // Prefers the cropped images when that map is non-empty and otherwise uses the full
        // images.
        HashMap<String, ImageInfo> images = base64ImageCropMap != null && !base64ImageCropMap.isEmpty()
                ? base64ImageCropMap : base64ImageMap;
        if (images == null || images.isEmpty()) {
            return;
        }
        Map.Entry<String, ImageInfo> best = null;
        for (Map.Entry<String, ImageInfo> entry : images.entrySet()) {
            // Strictly greater keeps the first entry seen on ties, and HashMap iteration order is
            // unspecified.
            if (best == null || imageScore(entry.getKey()) > imageScore(best.getKey())) {
                best = entry;
            }
        }
        mBmpStr = best.getValue().getBase64();
        // Sets the flag before stopping, so startPreview will not reopen the camera afterwards.
        mIsCompletion = true;
        stopPreview();
    }

    private static float imageScore(String key) {
        try {
            // Parses the text after the last underscore, e.g. "img_0.93" gives 0.93. A key with no
            // underscore is parsed whole, since lastIndexOf returns -1 and the substring starts at
            // 0. Text that is not a number scores 0.
            return Float.parseFloat(key.substring(key.lastIndexOf('_') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Lets code outside detection put a result message in the tips line.
     */
    public void faceSuccess(String message) {
        mTipsView.setText(message);
    }
}
