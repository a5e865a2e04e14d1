/*
 * Shows the app icon as a full-screen splash, then closes itself after a fixed delay; when
 * launched with the we_login extra, it first starts CMWDWebviewShell carrying the same flag.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.soldenor.wdxuexi.R;

/**
 * 启动页：停留片刻后关闭，露出下面的 CMWDWebviewShell；
 * 带 we_login 时（We课件利器要求登录）打开一个同样带 we_login 的 CMWDWebviewShell，登录后它会关闭
 */
public class CMLaunchUI extends BaseActivity {
    private static final int LAUNCH_DELAY = 1500;

    /**
     * Created on the main thread, so the posted runnable also runs there.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.icon);
        setContentView(logo);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getIntent().getBooleanExtra("we_login", false)) {
                    Intent intent = new Intent(CMLaunchUI.this, CMWDWebviewShell.class);
                    intent.putExtra("we_login", true);
                    startActivity(intent);
                }
                finish();
                // Zero enter and exit animations, so the screen underneath appears without a
                // transition.
                overridePendingTransition(0, 0);
            }
        }, LAUNCH_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending runnable, so a splash destroyed early neither starts nor finishes
        // anything afterwards.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 启动页不可返回
    }
}
