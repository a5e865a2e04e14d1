/*
 * A BroadcastReceiver that registers itself for screen-off and screen-on broadcasts and calls
 * whichever of the two listeners passed at registration matches.
 */
package com.soldenor.mlplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 息屏、亮屏广播监听
 */
public class ScreenToggleManager extends BroadcastReceiver {

    public interface OnScreenListener {
        void onScreen();
    }

    private OnScreenListener mScreenOff;
    private OnScreenListener mScreenOn;

    public static ScreenToggleManager newInstance() {
        return new ScreenToggleManager();
    }

    public void registerListener(Context context, OnScreenListener screenOff, OnScreenListener screenOn) {
        mScreenOff = screenOff;
        mScreenOn = screenOn;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // These broadcasts are delivered only to receivers registered in code, not to ones
        // declared in the manifest.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than screen-off goes to the screen-on listener.
        OnScreenListener listener = Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? mScreenOff : mScreenOn;
        // Either listener may be null, and that event is then ignored.
        if (listener != null) {
            listener.onScreen();
        }
    }
}
