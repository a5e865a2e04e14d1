/*
 * Shows details of an external tool app and one button that either launches the installed tool or
 * downloads its APK. When the activity is created, the fragment reads the tool's package name and
 * launch action from CMGlobal. It then asks the stored server URL, with the session id, for the
 * tool's info; the XML reply is turned into JSON and sets strurl, the version and the size.
 * initView sets the button's label and enabled state from two things: whether the package is
 * installed, and the Downloader status for strurl. It runs after the reply, in onResume and on
 * every download-listener callback. Clicks either launch the tool with the saved credentials or
 * drive CMDownload according to that same status.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldenor.mlplayer.downloader.CMDownload;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.wdxuexi.R;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class CMWeToolsFragment extends BaseFragment {

	private TextView wesize = null;
	private Button downbutton = null;
	private TextView weversion = null;
	/**
	 * Download address from the server reply. It stays null until a reply is accepted, and
	 * initView does nothing while it is null.
	 */
	private String strurl = null;
	/**
	 * Read from the "wePackage" property. It is used both to test whether the tool is installed
	 * and to target the launch intent.
	 */
	String strpackagename = null;
	String toWE = null;

	private SharedPreferenceUtils spfUtils = null;

	/**
	 * The bundle may hold a "title" string that replaces the default course_we title.
	 */
	public static CMWeToolsFragment newInstance(final Bundle bundle) {
		final CMWeToolsFragment fragment = new CMWeToolsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.we_coure_tools, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be set before requestWeToolsInfo, which returns at once while spfUtils is null.
		spfUtils = SharedPreferenceUtils.newInstance(new WeakReference<>(getActivity().getApplication()));
		String title = null;
		if (getArguments() != null) {
			title = getArguments().getString("title");
		}
		if (title == null || title.length() == 0) {
			setTitle(R.string.course_we);
		} else {
			setTitle(title);
		}

		setLeftBack();
		setMenu(0);

		strpackagename = CMGlobal.getInstance().readPropertiesURL("wePackage");
		toWE = CMGlobal.getInstance().readPropertiesURL("weAction");

		weversion = getView().findViewById(R.id.version);
		wesize = getView().findViewById(R.id.wesize);
		downbutton = getView().findViewById(R.id.down_button);
		// Stays hidden until initView finds a download URL, so no click can happen before strurl
		// is known.
		downbutton.setVisibility(View.GONE);

		downbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An installed tool takes precedence over any download state, matching the order
				// in initView.
				if (Utils.checkApkExist(new WeakReference<>(getActivity()), strpackagename)) {
					//去调起We课件利器
					Intent toIntent = new Intent(toWE);
					toIntent.setPackage(strpackagename);
					toIntent.addCategory(Intent.CATEGORY_DEFAULT);
					toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					toIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Preference "serverurl" is sent as "dns" and "eid" as "customer", the same
					// keys WeCourseWareActivity returns.
					Map<String, String> map = new HashMap<>();
					map.put("username", spfUtils.getString("username"));
					map.put("sessionid", spfUtils.getString("sessionid"));
					map.put("dns", spfUtils.getString("serverurl"));
					map.put("customer", spfUtils.getString("eid"));
					Bundle bundle = new Bundle();
					// HashMap implements Serializable, so the cast always succeeds.
					bundle.putSerializable("message", (Serializable) map);
					toIntent.putExtras(bundle);
					toIntent.putExtra("hasAuth", true);
					startActivity(toIntent);
					finish();
				} else {
					switch (downloader.status) {
						case Downloader.STATE_COMPLETE: { //下载完成未安装
							// Rebuilds the finished file's path from the update directory plus the
							// downloader's filename and suffix; nothing happens if the file is
							// gone.
							final File file = new File(FileUtils.getAppUpdateDir(), downloader.filename + "." + downloader.suffix);
							if (file.exists()) {
								Utils.openApkfile(file, getActivity());
							}
						}
						break;
						case Downloader.STATE_PAUSE: //暂停下载
							cmDownload.resumeDownload(strurl);
							break;
						case Downloader.STATE_CANCEL: //下载取消
							cmDownload.startDownload(strurl);
							// falls through
						case Downloader.STATE_FAIL: //下载失败
							cmDownload.startDownload(strurl);
							break;
						case -1: { //未下载、未安装
							cmDownload.startDownload(strurl);
							break;
						}
						default:
							break;
					}
				}
			}
		});
		// The request is only queued here; its reply arrives later on the UI thread, after
		// cmDownload has been created below.
		requestWeToolsInfo();
		cmDownload = new CMDownload(getActivity(), onDownloadListener);
		// Binding also leads to onServiceConnected, which calls initView again once the service is
		// available.
		cmDownload.bindService();
	}

	private void requestWeToolsInfo() {
		if (spfUtils == null) {
			return;
		}
		if (TextUtils.isEmpty(spfUtils.getString("serverurl"))) {
			return;
		}
		if (TextUtils.isEmpty(spfUtils.getString("sessionid"))) {
			return;
		}
		// Returns without a request if the server URL or session id is empty, leaving the button
		// hidden.
		OkHttpClient client = new OkHttpClient();

		// With server URL S and session id X, this gives S?no=950&os=33&sid=X.
		final String url = new StringBuilder(spfUtils.getString("serverurl")).append("?").append("no=950&os=33&sid=").append(spfUtils.getString("sessionid")).toString();
		Request request = new Request.Builder().url(url).header("Cookie", "sid=" + spfUtils.getString("sessionid")).get().build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// The fragment may have been detached before the callback, so the activity is
				// checked here and the view is checked again inside the runnable.
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getView() != null) showCallbackMsg(-1);
						}
					});
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Runs on OkHttp's background thread, so every view change is posted to the UI
				// thread.
				String _body = response.body().string();
				final Activity activity = getActivity();
				if (activity != null && !TextUtils.isEmpty(_body)) {
					try {
						XmlToJson xmlToJson = new XmlToJson.Builder(_body).build();
						//convert to JSONObject
						JSONObject jsonObject = xmlToJson.toJson();
						// Expects a Service element with no, errno and an item holding weurl,
						// weversion and wesize.
						jsonObject = jsonObject.getJSONObject("Service");
						String no = (String) jsonObject.get("no");
						String errno = (String) jsonObject.get("errno");
						// Any other no or errno, a missing key or a failed cast falls through to
						// the code that hides the button and shows error -1.
						if (no.equalsIgnoreCase("950") && errno.equalsIgnoreCase("0")) {
							JSONObject item = jsonObject.getJSONObject("item");
							if (item != null) {
								// Written on the network thread before the UI runnable that calls
								// initView is posted.
								strurl = (String) item.get("weurl");
								String version = (String) item.get("weversion");
								String size = (String) item.get("wesize");
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (getView() == null) return;
										weversion.setText(getString(R.string.course_we) + version);
										wesize.setText(getString(R.string.we_size, size) + getString(R.string.we_num));
										initView();
									}
								});
								// Skips the error branch below; only a fully accepted reply
								// reaches this point.
								return;
							}
						}
					} catch (Exception exception) {
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getView() == null) return;
							downbutton.setVisibility(View.GONE);
							showCallbackMsg(-1);
						}
					});
				}
			}
		});
	}

	/**
	 * Only sets the button's text and enabled state and never starts a download.
	 */
	public void initView() {
		if (getView() == null) {
			return;
		}
		if (strurl == null) {
			return;
		}
		downbutton.setVisibility(View.VISIBLE);
		// The Downloader for strurl is looked up once; later calls refresh the same object in
		// place.
		if (downloader == null) {
			downloader = cmDownload.getDownload(strurl);
		} else {
			Downloader.refresh(downloader);
		}
		if (downloader != null) {
			if (Utils.checkApkExist(new WeakReference<>(getActivity()), strpackagename)) {
				downbutton.setText(getString(R.string.we_open));
				downbutton.setEnabled(true);
			} else {
				// A status not listed here leaves the button's previous text and state unchanged.
				switch (downloader.status) {
					case -1: //未下载、未安装
						downbutton.setText(getString(R.string.btn_downfix));
						downbutton.setEnabled(true);
						break;
					case Downloader.STATE_DOWNING: //正在下载
						downbutton.setText(getString(R.string.btn_downing));
						downbutton.setEnabled(false);
						break;
					case Downloader.STATE_PAUSE: //暂停下载
						downbutton.setText(getString(R.string.btn_downpause));
						downbutton.setEnabled(true);
						break;
					case Downloader.STATE_COMPLETE: //下载完成未安装
						downbutton.setText(getString(R.string.btn_downcomplete));
						downbutton.setEnabled(true);
						break;
					case Downloader.STATE_FAIL: //下载失败
						downbutton.setText(getString(R.string.btn_downfail));
						downbutton.setEnabled(true);
						break;
					case Downloader.STATE_CANCEL: //下载取消
						downbutton.setText(getString(R.string.btn_downcancel));
						downbutton.setEnabled(true);
						break;
				}
			}
		}
	}

	CMDownload cmDownload;
	Downloader downloader;
	/**
	 * Every callback re-runs initView so the button follows the download. onSuccess also opens the
	 * APK at the reported path to install it.
	 */
	private Downloader.OnDownloadListener onDownloadListener = new Downloader.OnDownloadListener() {
		@Override
		public void onProgress(int id, int progress, long downloadSize, long fileSize, long networkSpeed) {
		}

		@Override
		public void onSuccess(int id, String path) {
			initView();
			final File file = new File(path);
			if (file.exists()) {
				Utils.openApkfile(file, getActivity());
			}
		}

		@Override
		public void onStart(int id) {
			initView();
		}

		@Override
		public void onPause(int id) {
			initView();
		}

		@Override
		public void onFail(int id) {
			initView();
		}

		@Override
		public void onDowning(int id) {
			initView();
		}

		@Override
		public void onCancel(int id) {
			initView();
		}

		@Override
		public void onServiceConnected() {
			initView();
		}

		@Override
		public void onServiceDisconnected() {
		}
	};

	/**
	 * Unbinding before the fields are cleared keeps the service connection from outliving the
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		if (cmDownload != null) {
			cmDownload.unBindService();
		}
		cmDownload = null;
		downloader = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Re-checking here switches the button to "open" after the user installs the APK and comes
		// back.
		initView();
		super.onResume();
	}
}
