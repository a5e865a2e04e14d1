/*
 * Shows a full-screen camera preview and runs ZXing on each preview frame until one decodes, then
 * returns the decoded text to the caller. The camera opens only through startPreview, which both
 * surface creation and the permission grant call, and it proceeds only when the activity is
 * resumed, the surface exists and no camera is open yet. stopPreview is shared by pause, surface
 * destruction, open failure and a successful scan, and does nothing when no camera is held.
 */
package com.soldenor.mlplayer.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.utils.PermissionUtils;

/**
 * 扫码：识别相机预览帧中的二维码或条形码，识别到即以 scan_feedback_result 返回 RESULT_OK；
 * 未识别就离开则不返回结果
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * One reader is reused for every frame; decodeWithState keeps state between calls, so it is
     * reset after each frame.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    /**
     * Guards startPreview, so a surface created or a grant delivered while paused cannot open the
     * camera.
     */
    private boolean mResumed = false;

    private final PermissionUtils.PermissionGrant mCameraGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            startPreview();
        }

        @Override
        public void onPermissionDenied() {
            // No setResult happens here, so the caller receives the activity's default
            // RESULT_CANCELED.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Asked again on every resume because onPause released the camera, and the grant path
        // reopens it.
        PermissionUtils.requestPermission(this, 0, mCameraGrant);
    }

    @Override
    protected void onPause() {
        // Cleared before releasing, so a surface or grant callback arriving afterwards cannot
        // reopen the camera.
        mResumed = false;
        stopPreview();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mCameraGrant);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        mSurfaceHolder = null;
    }

    private void startPreview() {
        // The mCamera check stops a second open when both surfaceCreated and the grant call
        // arrive.
        if (!mResumed || mSurfaceHolder == null || mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a camera that opened but failed to attach; nothing retries until the next
            // resume or surface.
            stopPreview();
        }
    }

    private void stopPreview() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 预览帧是 NV21：前 宽×高 字节即亮度
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // For a 640×480 preview, the first 307200 bytes are the luminance plane this source reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // Throws ReaderException when the frame holds no readable code, so the lines after it
            // run only on success.
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("scan_feedback_result", result.getText());
            setResult(RESULT_OK, intent);
            // Removes the preview callback before finishing, so later frames cannot call setResult
            // again.
            stopPreview();
            finish();
        } catch (ReaderException e) {
            // 这一帧没有识别到，等下一帧
        } finally {
            // In finally, the reset runs after both decoded and undecoded frames.
            mReader.reset();
        }
    }
}
