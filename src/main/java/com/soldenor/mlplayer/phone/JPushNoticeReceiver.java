/*
 * Reacts to push-service broadcasts chosen by action string. For a received notification, an
 * in-app WD_MESSAGE_RECEIVED broadcast is sent only while the web view shell is flagged as
 * foreground; otherwise nothing happens. For an opened notification, the payload Bundle from
 * PushMessageUtils is either relayed the same way with the clicked flag set, or used to start the
 * shell activity with all three flags false. Any other action is only logged.
 */
package com.soldenor.mlplayer.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soldenor.mlplayer.CMWDWebviewShell;
import com.soldenor.mlplayer.utils.LogUtils;

public class JPushNoticeReceiver extends BroadcastReceiver {
	
	String TAG = JPushNoticeReceiver.class.getSimpleName();

	public JPushNoticeReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.e(TAG, "onReceive");
		Bundle bundleData = null;
		if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			LogUtils.e(TAG, "ACTION_NOTIFICATION_RECEIVED");
			if (CMWDWebviewShell.isForeground) {
				bundleData = PushMessageUtils.getBundleData(intent);

				Intent mIntent = new Intent(CMWDWebviewShell.WD_MESSAGE_RECEIVED);
				bundleData.putBoolean(PushMessageUtils.ISFOREGROUND, true);
				bundleData.putBoolean(PushMessageUtils.ISACTIVITY, false);
				mIntent.putExtras(bundleData);
				context.sendBroadcast(mIntent);
			}
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			/***用户点击通知后的处理****/
			LogUtils.e(TAG, "ACTION_NOTIFICATION_OPENED");
			dealPushMsg(context, PushMessageUtils.getBundleData(intent));
		} else {
			LogUtils.e("info==>", "receive other message");
		}
	}

	/**
	 * The bundle must not be null; getBundleData always returns one, though it may be empty.
	 */
	private void dealPushMsg(Context context, Bundle bundle) {
		if (CMWDWebviewShell.isForeground) {
			Intent mIntent = new Intent(CMWDWebviewShell.WD_MESSAGE_RECEIVED);
			bundle.putBoolean(PushMessageUtils.ISFOREGROUND, true);
			bundle.putBoolean(PushMessageUtils.ISACTIVITY, false);
			bundle.putBoolean(PushMessageUtils.ISCLICKED, true);
			mIntent.putExtras(bundle);
			context.sendBroadcast(mIntent);
		} else {
			Intent intent = new Intent();
			bundle.putBoolean(PushMessageUtils.ISFOREGROUND, false);
			bundle.putBoolean(PushMessageUtils.ISACTIVITY, false);
			bundle.putBoolean(PushMessageUtils.ISCLICKED, false);
			intent.putExtras(bundle);
			intent.setClass(context, CMWDWebviewShell.class);
			// CLEAR_TOP reuses an existing shell activity by finishing those above it. NEW_TASK is
			// needed because a receiver's context is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
