/*
 * Returns the stored login details to whichever activity started this one, after the user
 * confirms. If no session id is stored, confirm opens CMLaunchUI with a "we_login" flag instead.
 * An "iskicked" extra clears the four stored credential values and goes straight to login.
 * onResume chooses the message and button text from whether a session id is stored. Confirm and
 * back both answer with the same result code, with data only on confirm.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.wdxuexi.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WeCourseWareActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Used for both confirm and back; the caller can tell them apart because back sends null data.
	 */
	private final int RESPONSE_WE_AUTHORIZATION = 3;
	private boolean isKicked = false;
	private SharedPreferenceUtils spfUtils = null;
	private Button confirm;
	private TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.we_course);
		setTitle(getString(R.string.we_author_title));

		messageView = findViewById(R.id.message);
		confirm = findViewById(R.id.confirm);
		confirm.setOnClickListener(this);

		isKicked = getIntent().getBooleanExtra("iskicked", false);

		spfUtils = SharedPreferenceUtils.newInstance(new WeakReference<>(getApplication()));
		if (isKicked) {
			// Clearing the session id makes the following onResume show the logged-out message.
			spfUtils.putString("username", "");
			spfUtils.putString("sessionid", "");
			spfUtils.putString("serverurl", "");
			spfUtils.putString("eid", "");
			startLogin();
		}
	}

	public void changeInfo(final boolean isLoggedOut) {
		if (isLoggedOut) {
			//未登录登录已失效
			messageView.setText(R.string.we_logout);
			messageView.setVisibility(View.VISIBLE);
			confirm.setText(R.string.login);
		} else {
			messageView.setVisibility(View.INVISIBLE);
			confirm.setText(R.string.we_author_ok);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The logged-out state depends only on whether the session id is empty.
		changeInfo(TextUtils.isEmpty(spfUtils.getString("sessionid")));
	}

	public void startLogin() {
		Intent _intent = new Intent();
		_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_intent.putExtra("we_login", true);
		_intent.setClass(WeCourseWareActivity.this, CMLaunchUI.class);
		startActivity(_intent);
	}

	@Override
	public void onBackPressed() {
		// Sends the result code with no data, so the caller receives no credentials.
		setResult(RESPONSE_WE_AUTHORIZATION, null);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.confirm: {
				goToAction();
			}
			break;
		}
	}

	public void goToAction() {
		// The user must log in first, and only a later confirm with a stored session id returns
		// data.
		if (TextUtils.isEmpty(spfUtils.getString("sessionid"))) {
			startLogin();
		} else {
			Intent _intent = new Intent();
			//把返回给主调页面的值传递给主调页面
			Map<String, String> map = new HashMap<>();
			map.put("username", spfUtils.getString("username"));
			map.put("sessionid", spfUtils.getString("sessionid"));
			map.put("dns", spfUtils.getString("serverurl"));
			map.put("customer", spfUtils.getString("eid"));
			Bundle bundle = new Bundle();
			bundle.putSerializable("message", (Serializable) map);
			_intent.putExtras(bundle);
			//设置在Intent中
			//入参1与入参2：入参1表示处理结果，入参2表示一个intent
			setResult(RESPONSE_WE_AUTHORIZATION, _intent);
			finish();
		}
	}
}
