package com.soldenor.mlplayer;

import com.soldenor.mlplayer.utils.SharedPreferenceUtils;

import java.lang.ref.WeakReference;

/**
 * CMMPlayer on a device where the privacy policy was agreed on an earlier launch:
 * the setting is there before the application starts.
 */
public class PrivacyAgreedPlayer extends CMMPlayer {
    @Override
    public void onCreate() {
        // Written before super.onCreate, so the application already finds the agreement when it
        // starts.
        SharedPreferenceUtils.newInstance(new WeakReference<>(getBaseContext())).putBoolean("privacy_agreement", true);
        super.onCreate();
    }
}
