/*
 * Hosts a CMSimpleUrlLoaderFragment that fills the content area and shows the URL from the url
 * extra; back presses go to that fragment first.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 在新页面中打开链接（页面中 wdtarget=_blank 的链接）
 */
public class HyperLinkActivity extends BaseActivity {

    private CMSimpleUrlLoaderFragment mFragment;

    public static void actionStart(Context context, String url) {
        Intent intent = new Intent(context, HyperLinkActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the fragment is added; after recreation the FragmentManager has
        // already restored it, so it is looked up instead of adding a second copy.
        if (savedInstanceState == null) {
            mFragment = CMSimpleUrlLoaderFragment.newInstance(getIntent().getStringExtra("url"), "");
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
        } else {
            mFragment = (CMSimpleUrlLoaderFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        // If the fragment reports that it consumed back, the activity stays open.
        if (mFragment != null && mFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
