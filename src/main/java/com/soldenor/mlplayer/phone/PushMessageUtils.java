/*
 * Defines the Bundle keys shared by the push receiver and the shell, and converts a push intent
 * into such a Bundle.
 */
package com.soldenor.mlplayer.phone;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageUtils {

	public final static String NOTIFY_ID = "notifyId";
	public final static String CMDID = "cmdid";

	public final static String CMDTYPE = "cmdtype";
	public final static String CMDKEYS = "cmdkeys";
	public final static String PUSHMSG = "pushmsg";
	public final static String PUSHTITLE = "title";

	public final static String ISFOREGROUND = "isForeground";
	public final static String ISACTIVITY = "isActivity";
	public final static String ISCLICKED = "isClicked";

	/**
	 * Parses the push service's JSON extra and copies cmdtype, cmdkeys and id into CMDTYPE,
	 * CMDKEYS and CMDID. Absent fields become empty strings, and the notification id is 0 when
	 * absent. For example, {"id":"7","cmdtype":"a"} gives CMDID "7", CMDTYPE "a" and CMDKEYS "".
	 * If the extra is null or is not valid JSON, an empty Bundle is returned.
	 */
	public static Bundle getBundleData(Intent intent) {
		Bundle bundle = new Bundle();
		String extra = intent.getStringExtra("cn.jpush.android.EXTRA");
		String alert = intent.getStringExtra("cn.jpush.android.ALERT");
		if (extra != null) {
			try {
				JSONObject app_msg_json = new JSONObject(extra);
				bundle.putString(CMDTYPE, app_msg_json.optString("cmdtype"));
				bundle.putString(CMDKEYS, app_msg_json.optString("cmdkeys"));
				bundle.putString(CMDID, app_msg_json.optString("id"));
				bundle.putInt(NOTIFY_ID, intent.getIntExtra("cn.jpush.android.NOTIFICATION_ID", 0));
				bundle.putString(PUSHMSG, alert);
				bundle.putString(PUSHTITLE, intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bundle;
	}
}
