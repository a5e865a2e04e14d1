/*
 * Shows the face captured by CMFaceLicenseExpUI after a successful upload. It reads the Base64
 * image string from the FaceIntentUtils singleton, decodes it into a Bitmap and places it in the
 * circular head view, and the back button finishes the screen. onDestroy calls release on the
 * singleton, so the shared image is released once this screen closes.
 */
package com.soldenor.mlplayer.face;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.baidu.idl.face.platform.utils.Base64Utils;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.wdxuexi.R;

/**
 * 采集成功界面
 */
public class CMFaceLicenseSuccessUI extends BaseActivity {
    private CircleImageView mCircleHead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_face_license_success);

        initView();
        initData();
    }

    private void initView() {
        mCircleHead = findViewById(R.id.face_circle_head);
        findViewById(R.id.face_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        // Only the Intent's presence is checked and none of its extras are read. A null or empty
        // stored string leaves the layout's default image.
        if (intent != null) {
            String bitmap = FaceIntentUtils.getInstance().getBitmap();
            if (TextUtils.isEmpty(bitmap)) {
                return;
            }
            Bitmap bmp = base64ToBitmap(bitmap);
            mCircleHead.setImageBitmap(bmp);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here comes after initData has read the image, which the upload screen stored
        // earlier.
        FaceIntentUtils.getInstance().release();
    }

    /**
     * Decodes the Base64 text to bytes and then to a Bitmap. If the bytes are not an image format
     * BitmapFactory recognizes, null is returned and set on the view.
     */
    private Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64Utils.decode(base64, 2);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
