/*
 * Runs file downloads inside an Android service that clients reach through the IDownloadToService
 * binder, while the notification buttons reach it through onStartCommand intents that carry a
 * "state" and a "downUrl" extra. Each URL maps in tasks to one DownAsyc AsyncTask, which streams
 * the HTTP body into a ".tmp" file in the app update directory, resumes from that file's length
 * with a Range request, and renames the file when it finishes. The command methods run on the
 * caller's thread and talk to the background loop only through the task's volatile state field,
 * which the loop checks once per buffer. Results come back in onPostExecute, which replaces the
 * notification, saves the Downloader with Downloader.update and calls the client's
 * IDownloadCallback. Entries are added to tasks only in startDownload, after
 * updateNotificationManager is created, so the other methods that reach a task always find the
 * manager set.
 */
package com.soldenor.mlplayer.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.common.DummySSLSocketFactory;
import com.soldenor.mlplayer.utils.FileOpenUtils;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.LogUtils;
import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.wdxuexi.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class CMDownloadService extends Service {

	private static final String tag = "CMDownloadService";

	/**
	 * These values are read from the "state" intent extra in onStartCommand; PAUSE and CANCEL are
	 * also written to DownAsyc.state and checked by the download loop.
	 */
	public static final int PAUSE = 5;
	public static final int RESUME = 6;
	public static final int CANCEL = 7;

	/**
	 * Created on the first startDownload call, which also registers the download channel on
	 * Android O and later.
	 */
	private NotificationManager updateNotificationManager = null;

	/**
	 * Keyed by download URL, with one task per URL. Entries are removed on completion, cancel and
	 * failure but kept on pause, so a later resume finds the same Downloader, notification id and
	 * listener.
	 */
	private HashMap<String, DownAsyc> tasks = new HashMap<>();

	/**
	 * Each binder call passes straight to the service method of the same purpose; the two find
	 * calls differ only in whether an MD5 goes to the database lookup.
	 */
	private final IDownloadToService.Stub mBinder = new IDownloadToService.Stub() {

		@Override
		public Downloader findDownloader(String downUrl) throws RemoteException {
			return CMDownloadService.this.findDownloader(downUrl, null);
		}

		@Override
		public Downloader findDownloaderWithMD5(String url, String md5) throws RemoteException {
			return CMDownloadService.this.findDownloader(url, md5);
		}

		@Override
		public void startDownload(String downUrl, IDownloadCallback callback) throws RemoteException {
			CMDownloadService.this.startDownload(downUrl, callback);

		}

		@Override
		public void resumeDownload(String downUrl, IDownloadCallback callback) throws RemoteException {
			// A null callback is allowed here; resumeDown then falls back to the listener already
			// stored on the task.
			CMDownloadService.this.resumeDown(downUrl, callback);
		}

	};

	@Override
	public IBinder onBind(Intent i) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// On O and later this creates the low-importance service channel and calls startForeground
		// with a random id. If the notification manager is missing it returns before
		// startForeground. Below O nothing is set up here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel notificationChannel = new NotificationChannel(CMGlobal.channelServiceId,
					CMGlobal.channelServiceName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) {
				return;
			}
			notificationManager.createNotificationChannel(notificationChannel);
			Notification notification = new NotificationCompat.Builder(this, CMGlobal.channelServiceId)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setAutoCancel(true)
					.setCategory(Notification.CATEGORY_SERVICE).setOngoing(true)
					.setPriority(Notification.PRIORITY_MAX)
					.build();
			startForeground(UUID.randomUUID().hashCode(), notification);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an intent there is no command to read, so the default handling is used.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		// -1 means the extra is absent. Any value other than PAUSE, RESUME or CANCEL passes
		// through the switch and does nothing.
		int state = intent.getIntExtra("state", -1);
		if (state > -1) {
			String downUrl = intent.getStringExtra("downUrl");
			switch (state) {

				case PAUSE:// 暂停下载
					try {
						pauseDown(downUrl);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case RESUME:// 继续下载
					try {
						resumeDown(downUrl, null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case CANCEL:// 取消下载
					try {
						cancelDown(downUrl);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
			}
		}

		// The system will not recreate the service after killing it unless start intents are still
		// pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * A live task's Downloader is returned first because it holds current progress; the database
	 * is only consulted, with the md5, when no task exists for the URL.
	 */
	public Downloader findDownloader(String downUrl, String md5) {
		DownAsyc downAsyc = tasks.get(downUrl);
		if (downAsyc == null) {
			return Downloader.getOrCreateFromDB(downUrl, md5);
		} else {
			return downAsyc.downloader;
		}
	}

	/**
	 * For a known task this rebuilds the ongoing notification with indeterminate progress and
	 * stores the builder, which onProgressUpdate later mutates. It always ends in startDownload,
	 * which starts a new task or a fresh download if no entry exists.
	 */
	public void resumeDown(String downUrl, IDownloadCallback callback) throws RemoteException {
		DownAsyc downAsyc = tasks.get(downUrl);
		if (downAsyc != null) {
			Intent iPause = new Intent(this, CMDownloadService.class);
			iPause.putExtra("state", PAUSE);
			iPause.putExtra("downUrl", downUrl);
			NotificationCompat.Builder builder;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder = new NotificationCompat.Builder(this, CMGlobal.channelId);
			}else{
				builder = new NotificationCompat.Builder(this);
			}
			builder.setSmallIcon(android.R.drawable.stat_sys_download)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
					.setTicker(getString(R.string.btn_downfix))
					.setContentTitle(downAsyc.downloader.filename + "." + downAsyc.downloader.suffix)
					.setContentText(getString(R.string.we_downing)).setProgress(100, 0, true)
					.setOngoing(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Intent iCancel = new Intent(this, CMDownloadService.class);
				iCancel.putExtra("state", CANCEL);
				iCancel.putExtra("downUrl", downUrl);
				builder.addAction(R.drawable.noti_but_cancel, getString(R.string.we_cancel),
						PendingIntent.getService(this, UUID.randomUUID().hashCode(), iCancel, 0));
				// This second action sends PAUSE, so the button pauses the download.
				Intent iResume = new Intent(this, CMDownloadService.class);
				iResume.putExtra("state", PAUSE);
				iResume.putExtra("downUrl", downUrl);
				builder.addAction(R.drawable.noti_but_pause,
						getString(R.string.we_pause),
						PendingIntent.getService(this, UUID.randomUUID().hashCode(), iResume, 0));
				builder.setPriority(Notification.PRIORITY_MAX);
			}
			downAsyc.downloader.builder = builder;
			// Posting under the download's existing notificationId replaces its current
			// notification.
			updateNotificationManager.notify(downAsyc.downloader.notificationId,
					builder.getNotification());
			// The notification's Resume button passes a null callback, so the client registered
			// earlier keeps getting events.
			if (callback == null) {
				callback = downAsyc.downloader.listener;
			}
		}

		startDownload(downUrl, callback);
	}

	/**
	 * A running task is only flagged and shown as pausing; its loop stops at the next buffer and
	 * onPostExecute posts the paused notification and calls onPause. A task that has not started
	 * yet is paused here directly. A finished task is left unchanged.
	 */
	public void pauseDown(String downUrl) throws RemoteException {
		DownAsyc downAsyc = tasks.get(downUrl);
		if (downAsyc != null) {
			Notification noti = null;

			if (downAsyc.getStatus().equals(AsyncTask.Status.RUNNING)) {
				downAsyc.downloader.builder.setContentText(getString(R.string.we_pause_ing));
				noti = downAsyc.downloader.builder.getNotification();
				// The volatile write is seen by the background loop, which returns STATE_PAUSE
				// after its next read.
				downAsyc.state = PAUSE;

			} else if (downAsyc.getStatus().equals(AsyncTask.Status.PENDING)) {
				// The pending task is not cancelled, so setting state below makes its loop stop at
				// the first buffer if it ever runs.
				downAsyc.downloader.status = Downloader.STATE_PAUSE;
				Intent iResume = new Intent(this, CMDownloadService.class);
				iResume.putExtra("state", RESUME);
				iResume.putExtra("downUrl", downAsyc.downloader.downUrl);
				NotificationCompat.Builder builder;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					builder = new NotificationCompat.Builder(this, CMGlobal.channelId);
				}else{
					builder = new NotificationCompat.Builder(this);
				}
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setLargeIcon(
								BitmapFactory.decodeResource(getResources(),
										R.drawable.icon))
						.setTicker(getString(R.string.btn_downfix))
						.setContentTitle(
								downAsyc.downloader.filename + "."
										+ downAsyc.downloader.suffix)
						.setContentText(getString(R.string.we_pause)).setOngoing(false);
				Intent iCancel = new Intent(this, CMDownloadService.class);
				iCancel.putExtra("state", CANCEL);
				iCancel.putExtra("downUrl", downAsyc.downloader.downUrl);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					builder.addAction(
							R.drawable.noti_but_cancel,
							getString(R.string.we_cancel),
							PendingIntent.getService(this,
									UUID.randomUUID().hashCode(), iCancel, 0));
					builder.addAction(
							R.drawable.noti_but_resume,
							getString(R.string.we_resume),
							PendingIntent.getService(this,
									UUID.randomUUID().hashCode(), iResume, 0));
					builder.setPriority(Notification.PRIORITY_MAX);
				}
				downAsyc.state = PAUSE;
				downAsyc.downloader.status = Downloader.STATE_PAUSE;
				Downloader.update(downAsyc.downloader);
				if (downAsyc.downloader.listener != null) {
					downAsyc.downloader.listener.onPause(downAsyc.downloader.id);
				}
				noti = builder.getNotification();
				downAsyc.downloader.builder = builder;
			}
			// Only the two branches above build a notification, so a finished task, for example
			// one already paused, gets no update.
			if (noti != null) {
				updateNotificationManager.notify(downAsyc.downloader.notificationId, noti);
			}
		}
	}

	/**
	 * Cancelling always removes the notification and the map entry. A running task is only
	 * flagged, and its onPostExecute deletes the temp file and calls onCancel. In the other cases
	 * that cleanup is done here.
	 */
	public void cancelDown(String downUrl) throws RemoteException {
		DownAsyc downAsyc = tasks.get(downUrl);
		if (downAsyc != null) {
			updateNotificationManager.cancel(downAsyc.downloader.notificationId);
			if (downAsyc.getStatus().equals(AsyncTask.Status.RUNNING)) {
				downAsyc.state = CANCEL;

			} else if (downAsyc.getStatus().equals(AsyncTask.Status.PENDING)) {

				// Cancelling before the task runs means onCancelled is called instead of
				// onPostExecute, so the cleanup has to happen in this branch.
				downAsyc.cancel(true);
				downAsyc.downloader.status = Downloader.STATE_CANCEL;
				downAsyc.downloader.currSize = 0;
				File updateFile = new File(FileUtils.getAppUpdateDir(),
						downAsyc.downloader.filename + ".tmp");
				if (updateFile.exists()) {
					updateFile.delete();
				}

				Downloader.update(downAsyc.downloader);
				if (downAsyc.downloader.listener != null) {
					downAsyc.downloader.listener.onCancel(downAsyc.downloader.id);
				}

			} else {

				downAsyc.downloader.currSize = 0;
				downAsyc.downloader.status = Downloader.STATE_CANCEL;
				File updateFile = new File(FileUtils.getAppUpdateDir(),
						downAsyc.downloader.filename + ".tmp");
				if (updateFile.exists()) {
					updateFile.delete();
				}

				Downloader.update(downAsyc.downloader);
				if (downAsyc.downloader.listener != null) {
					downAsyc.downloader.listener.onCancel(downAsyc.downloader.id);
				}

			}
			tasks.remove(downUrl);
		}
	}

	/**
	 * If a task already exists, the new callback is stored. A still active task only reports
	 * onDowning and returns, so no second task is started. Otherwise a new DownAsyc reuses the
	 * existing Downloader, notification id and builder. For an unknown URL a Downloader is loaded
	 * or created and given a fresh notification.
	 */
	public void startDownload(String downUrl, IDownloadCallback cb) throws RemoteException {
		if(updateNotificationManager==null) {
			updateNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel channel = new NotificationChannel(CMGlobal.channelId, CMGlobal.channelName, importance);
				channel.setLightColor(getResources().getColor(R.color.theme_dark));
				channel.setShowBadge(true);
				updateNotificationManager.createNotificationChannel(channel);
			}
		}
		DownAsyc downAsyc = tasks.get(downUrl);
		Downloader downloader;
		if (downAsyc != null) {

			downloader = downAsyc.downloader;
			if (cb != null) {
				downloader.listener = cb;
			}
			// Only the case with a non-null callback returns early; with no callback, execution
			// falls through and a new task is registered for the URL.
			if (cb != null && (downAsyc.getStatus().equals(AsyncTask.Status.RUNNING)
					|| downAsyc.getStatus().equals(AsyncTask.Status.PENDING))) {
				downloader.status = Downloader.STATE_DOWNING;
				Downloader.update(downloader);
				cb.onDowning(downloader.id);
				return;
			}

		} else {
			// The database may return no record, and then a new Downloader is made from the URL
			// alone.
			downloader = Downloader.getOrCreateFromDB(downUrl, null);

			if (downloader == null) {
				downloader = new Downloader(downUrl);
			}
			NotificationCompat.Builder builder;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				builder = new NotificationCompat.Builder(this, CMGlobal.channelId);
			}else{
				builder = new NotificationCompat.Builder(this);
			}
			// The title is left empty because the filename may not be known yet; onProgressUpdate
			// fills it in once doInBackground has set it.
			builder.setSmallIcon(android.R.drawable.stat_sys_download)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
					.setTicker(getString(R.string.btn_downfix))
					.setContentTitle("")
					.setContentText(getString(R.string.we_startdown)).setProgress(100, 0, true)
					.setOngoing(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Intent iCancel = new Intent(this, CMDownloadService.class);
				iCancel.putExtra("state", CANCEL);
				iCancel.putExtra("downUrl", downUrl);
				builder.addAction(R.drawable.noti_but_cancel, getString(R.string.we_cancel),
						PendingIntent.getService(this, UUID.randomUUID().hashCode(), iCancel, 0));
				Intent iResume = new Intent(this, CMDownloadService.class);
				iResume.putExtra("state", PAUSE);
				iResume.putExtra("downUrl", downUrl);
				builder.addAction(R.drawable.noti_but_pause,
						getString(R.string.we_pause),
						PendingIntent.getService(this, UUID.randomUUID().hashCode(), iResume, 0));
				builder.setPriority(Notification.PRIORITY_MAX);
			}
			// This random id is reused by every later notification for this download, so each one
			// replaces the previous one.
			downloader.notificationId = UUID.randomUUID().hashCode();
			downloader.builder = builder;
			updateNotificationManager.notify(downloader.notificationId, builder.build());

			// downUrl must match the map key, because onPostExecute removes the entry by
			// downloader.downUrl.
			downloader.downUrl = downUrl;
			downloader.listener = cb;
		}
		// The download is saved as in progress before the task is registered, replacing any
		// finished task stored for this URL.
		downloader.status = Downloader.STATE_DOWNING;
		Downloader.update(downloader);
		DownAsyc task = new DownAsyc(downloader);
		tasks.put(downUrl, task);
		if (downloader.listener != null) {
			try {
				downloader.listener.onStart(downloader.id);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// The thread-pool executor lets several downloads run in parallel instead of waiting on
		// the serial default executor; the empty parameter is ignored.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

	}

	/**
	 * Progress is published as four longs: bytes so far, total bytes, bytes since the last
	 * publish, and milliseconds since the last publish. The result is a Downloader state code.
	 */
	private class DownAsyc extends AsyncTask<String, Long, Integer> {
		/**
		 * The same instance is read and changed both by the service methods on the caller's thread
		 * and by doInBackground.
		 */
		public Downloader downloader = null;

		/**
		 * Written by pauseDown, cancelDown and onDestroy and read once per buffer by the loop,
		 * hence volatile. onPostExecute reads it again so a late cancel is still honoured.
		 */
		public volatile int state;//0:正常，5：暂停，7：取消
		/**
		 * Set by onDestroy so a pause result does not post a notification after the service has
		 * gone.
		 */
		public boolean serviceDestory = false;

		public DownAsyc(Downloader downloader) {
			this.downloader = downloader;
			state = 0;
		}

		// 返回值：0 完成，1 暂停，2 取消，3 失败
		@Override
		protected Integer doInBackground(String... params) {

			// 配置信息.
			if ((downloader.filename == null) || (downloader.filename.length() == 0)) {

				// This needs its own request to read the headers. Example: "report.pdf?x=1" splits
				// at the last dot into "report" and "pdf?x=1", and the "?" cut below leaves the
				// suffix "pdf". If the name has no dot, filename and suffix are left as they were.
				String filename = getFileName(downloader.downUrl);
				if (!TextUtils.isEmpty(filename)) {
					int index = filename.lastIndexOf(".");
					if (index >= 0) {
						downloader.filename = filename.substring(0, index);
						downloader.suffix = filename.substring(index + 1, filename.length());
						index = downloader.suffix.lastIndexOf("?");
						if (index > 0)
							downloader.suffix = downloader.suffix.substring(0, index);
					}
				}

			}

			HttpURLConnection conn = null;
			InputStream is = null;
			RandomAccessFile threadfile = null;
			try {
				URL url = new URL(downloader.downUrl);
				LogUtils.e("info=>url",url.toString());
				// This sets the default factory for every HttpsURLConnection the process creates
				// later, not just this one.
				HttpsURLConnection.setDefaultSSLSocketFactory(new DummySSLSocketFactory());
				conn = (HttpURLConnection) url.openConnection();
				conn.setUseCaches(false);
				conn.setRequestProperty("User-Agent", "PacificHttpClient");
				// The session id and the server address are read from shared preferences on every
				// download.
				SharedPreferenceUtils spUtils = SharedPreferenceUtils.newInstance(new WeakReference<>(getApplication()));
				String sid = spUtils.getString("sessionid");
				String serverUrl = spUtils.getString("serverurl");
				LogUtils.e("info=>serverurl", serverUrl);
				// 会话只发给本应用的服务器（We 服务、门户）
				if (!TextUtils.isEmpty(sid) && (url.getHost().equalsIgnoreCase(Uri.parse(String.valueOf(serverUrl)).getHost())
						|| url.getHost().equalsIgnoreCase(Uri.parse(String.valueOf(CMGlobal.mGlobalDoMain)).getHost()))) {
					// Only the hosts are compared. String.valueOf turns a missing server URL into
					// the text "null", whose parsed host is null, so the comparison is false
					// instead of throwing.
					LogUtils.e("info=>set", "authorization");
					conn.setRequestProperty("authorization", "sid " + sid);
					conn.setRequestProperty("Cookie", "sid=" + sid);
				}
				// Unlike the session headers, the referer is sent to any host once a server URL is
				// stored.
				if (!TextUtils.isEmpty(serverUrl)) {
					LogUtils.e("info=>set", "referer");
					conn.setRequestProperty("referer", serverUrl);
				}
				// The bytes on disk take priority over the saved currSize. Example: a 4096-byte
				// temp file with a saved total of 10000 sends "bytes=4096-10000", and the answer's
				// content length of 5904 plus 4096 gives back 10000.
				if (downloader.currSize > 0 && (downloader.filename != null) && (downloader.filename.length() > 0)) {
					File updateFile = new File(FileUtils.getAppUpdateDir(), downloader.filename + ".tmp");
					if (updateFile.exists() && updateFile.length() > 0) {
						downloader.currSize = updateFile.length();
						conn.setRequestProperty("RANGE", "bytes=" + downloader.currSize + "-" + downloader.totalSize);
					} else {
						// A missing or empty temp file means the download restarts from zero with
						// no Range header.
						downloader.currSize = 0;
					}
				}

				// Timeouts must be set before getContentLength below, because that call opens the
				// connection.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);

				// For a ranged reply the content length is only the remainder, so the bytes
				// already saved are added. When the length is unknown it is -1.
				downloader.totalSize = conn.getContentLength() + downloader.currSize;

				File updateFile = new File(FileUtils.getAppUpdateDir(), downloader.filename + ".tmp");

				LogUtils.e("updateFile", updateFile.getAbsolutePath());

				// A fresh download discards any leftover temp file, so stale bytes are not kept.
				if (updateFile.exists() && downloader.currSize == 0) {
					updateFile.delete();
				}

				int code = conn.getResponseCode();
				// A 4xx or 5xx reply goes to the failure branch of onPostExecute, which deletes
				// the temp file and resets currSize.
				if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
					conn.disconnect();
					return Downloader.STATE_FAIL;
				}
				if (code == HttpURLConnection.HTTP_OK && downloader.currSize > 0) {
					// 服务器未按 RANGE 续传而返回整个文件：从头写
					downloader.currSize = 0;
					downloader.totalSize = conn.getContentLength();
					updateFile.delete();
				}

				is = conn.getInputStream();

				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}

				// "rw" keeps the existing bytes, and seeking to currSize makes a resumed download
				// append after them.
				threadfile = new RandomAccessFile(updateFile, "rw");
				threadfile.seek(downloader.currSize);

				long current = downloader.currSize;

				long lastCurrent = downloader.currSize;

				// The buffer is 4096 bytes. The loop ends when read returns -1 at end of stream.
				byte[] buffer = new byte[1024 << 2];
				long tmpTime = System.currentTimeMillis();

				int offset = 0;
				while ((offset = is.read(buffer)) > 0) {
					// Pause and cancel are checked after a read but before the write, so that
					// buffer is dropped and currSize counts only written bytes, which keeps the
					// next Range offset correct.
					if (state == PAUSE) {
						is.close();
						threadfile.close();
						return Downloader.STATE_PAUSE;
					}

					if (state == CANCEL) {
						is.close();
						threadfile.close();
						return Downloader.STATE_CANCEL;
					}

					threadfile.write(buffer, 0, offset);
					current += offset;
					downloader.currSize = current;

					long curTime = System.currentTimeMillis();
					// Progress is published at most once a second. Example: 300000 bytes read in
					// 1200 ms publishes a delta of 300000 and a time of 1200.
					if (curTime - 1000 >= tmpTime) {
						publishProgress(current, downloader.totalSize, current - lastCurrent, curTime - tmpTime);
						tmpTime = curTime;
						lastCurrent = current;
					}
				}
				if (conn != null) {
					conn.disconnect();
				}

				// Returning from the try still runs the finally block, which closes the stream and
				// the file.
				return Downloader.STATE_COMPLETE;

			} catch (Exception e) {

				// Any failure, such as a malformed URL, network or file error, falls through to
				// STATE_FAIL below.
				e.printStackTrace();

			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (threadfile != null) {
						threadfile.close();
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			return Downloader.STATE_FAIL;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A cancel flag set after the loop already returned still turns the result into
			// STATE_CANCEL.
			if (state == CANCEL) {
				result = Downloader.STATE_CANCEL;
			}
			downloader.status = result;

			if (result.intValue() == Downloader.STATE_COMPLETE) {

				// 下载完后将临时文件重命名为目标文件
				File updateFile = new File(FileUtils.getAppUpdateDir(), downloader.filename + ".tmp");
				// The final name is filename.suffix; an older file with that name is replaced by
				// the renamed temp file.
				File newFile = new File(FileUtils.getAppUpdateDir(), downloader.filename + "." + downloader.suffix);

				if (newFile.exists()) {
					newFile.delete();
				}
				updateFile.renameTo(newFile);

				Intent intent = FileOpenUtils.openFileIntent(newFile, CMDownloadService.this);
				PendingIntent contentIntent = null;
				// When no app can open the file, a toast is shown and the notification gets an
				// empty intent, so tapping it opens nothing.
				if (intent == null) {
					Toast.makeText(CMDownloadService.this, getString(R.string.we_openfail, newFile.getName()),
							Toast.LENGTH_SHORT).show();
					contentIntent = PendingIntent.getActivity(CMDownloadService.this, 0, new Intent(),
							PendingIntent.FLAG_CANCEL_CURRENT);
				} else {
					contentIntent = PendingIntent.getActivity(CMDownloadService.this, 0, intent, 0);
				}
				NotificationCompat.Builder builder;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					builder = new NotificationCompat.Builder(CMDownloadService.this, CMGlobal.channelId);
				}else{
					builder = new NotificationCompat.Builder(CMDownloadService.this);
				}
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
						.setTicker(getString(R.string.we_finishdown))
						.setContentTitle(downloader.filename + "." + downloader.suffix)
						.setContentText(getString(R.string.we_finishdown)).setOngoing(false)
						.setAutoCancel(true).setContentIntent(contentIntent)
						.setDefaults(Notification.DEFAULT_SOUND);
				updateNotificationManager.notify(downloader.notificationId, builder.build());
				tasks.remove(downloader.downUrl);
				Downloader.update(downloader);
				if (downloader.listener != null) {
					try {
						// With a client callback, the completion notification just posted is
						// removed at once and the client is told through onSuccess instead.
						updateNotificationManager.cancel(downloader.notificationId);
						downloader.listener.onSuccess(downloader.id, newFile.getPath());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			} else if (result.intValue() == Downloader.STATE_PAUSE) {

				// The paused notification stays ongoing and offers Cancel and Resume. The task
				// stays in tasks so resumeDown and startDownload can reuse its Downloader.
				if (!serviceDestory) {
					Intent iResume = new Intent(CMDownloadService.this, CMDownloadService.class);
					iResume.putExtra("state", RESUME);
					iResume.putExtra("downUrl", downloader.downUrl);
					Intent iCancel = new Intent(CMDownloadService.this, CMDownloadService.class);
					iCancel.putExtra("state", CANCEL);
					iCancel.putExtra("downUrl", downloader.downUrl);
					NotificationCompat.Builder builder;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
						builder = new NotificationCompat.Builder(CMDownloadService.this, CMGlobal.channelId);
					}else{
						builder = new NotificationCompat.Builder(CMDownloadService.this);
					}
					builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
							.setTicker(getString(R.string.btn_downfix))
							.setContentTitle(downloader.filename + "." + downloader.suffix)
							.setContentText(getString(R.string.we_pause)).setOngoing(true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						builder.addAction(R.drawable.noti_but_cancel, getString(R.string.we_cancel),
								PendingIntent.getService(CMDownloadService.this,
										UUID.randomUUID().hashCode(), iCancel, 0));
						builder.addAction(R.drawable.noti_but_resume, getString(R.string.we_resume),
								PendingIntent.getService(CMDownloadService.this,
										UUID.randomUUID().hashCode(), iResume, 0));
						builder.setPriority(Notification.PRIORITY_MAX);
					}
					downloader.builder = builder;
					updateNotificationManager.notify(downloader.notificationId, builder.getNotification());
				}

				Downloader.update(downloader);
				if (downloader.listener != null) {
					try {
						downloader.listener.onPause(downloader.id);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			} else if (result.intValue() == Downloader.STATE_CANCEL) {
				// The partial file is deleted and currSize reset, so a later start downloads from
				// the beginning.
				updateNotificationManager.cancel(downloader.notificationId);
				File updateFile = new File(FileUtils.getAppUpdateDir(), downloader.filename + ".tmp");
				if (updateFile.exists()) {
					updateFile.delete();
				}
				downloader.currSize = 0;
				Downloader.update(downloader);
				tasks.remove(downloader.downUrl);
				if (downloader.listener != null) {
					try {
						downloader.listener.onCancel(downloader.id);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			} else if (result.intValue() == Downloader.STATE_FAIL) {
				// Failure shows a toast and a dismissible notification with no buttons, removes
				// the entry and deletes the partial file, so a retry starts from zero.
				Toast.makeText(getApplicationContext(), R.string.we_downfail, Toast.LENGTH_SHORT).show();
				NotificationCompat.Builder builder;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					builder = new NotificationCompat.Builder(CMDownloadService.this, CMGlobal.channelId);
				}else{
					builder = new NotificationCompat.Builder(CMDownloadService.this);
				}
				builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
						.setTicker(getString(R.string.btn_downfix))
						.setContentTitle(downloader.filename + "." + downloader.suffix)
						.setContentText(getString(R.string.we_downfail)).setOngoing(false);

				downloader.builder = builder;

				updateNotificationManager.notify(downloader.notificationId, builder.build());

				tasks.remove(downloader.downUrl);
				File updateFile = new File(FileUtils.getAppUpdateDir(), downloader.filename + ".tmp");
				if (updateFile.exists()) {
					updateFile.delete();
				}

				downloader.currSize = 0;
				Downloader.update(downloader);
				if (downloader.listener != null) {
					try {
						downloader.listener.onFail(downloader.id);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}

		}

		@Override
		protected void onProgressUpdate(Long... values) {

			// An unknown or zero total shows 0%. Example: 2500000 of 10000000 bytes gives 25.
			int cur = values[1] > 0 ? (int) (values[0] * 100 / values[1]) : 0;

			// values[3] is always at least 1000 because of the throttle, so this never divides by
			// zero. Example: 300000 bytes over 1200 ms gives 250000 bytes per second.
			long speed = values[2] * 1000 / values[3];

			// This changes the stored builder in place; the builder set by startDownload or
			// resumeDown must be present.
			downloader.builder.setProgress(100, cur, false)
					.setContentText(FileUtils.FormetFileSize(speed) + "/s  -  "
							+ FileUtils.FormetFileSize(values[0]) + "/"
							+ FileUtils.FormetFileSize(values[1]))
					.setContentTitle(downloader.filename + "."+downloader.suffix);
			updateNotificationManager.notify(downloader.notificationId, downloader.builder.build());
			if (downloader.listener != null) {
				try {
					downloader.listener.onProgress(downloader.id, cur, speed, values[0], values[1]);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Uses conn.getURL, so a redirected final address is used. Example: ".../video.mp4" returns
	 * "video.mp4", while ".../.hidden" (dot at index 0) or a name without a dot returns
	 * "unknown.tmp".
	 */
	public String getRealName(HttpURLConnection conn) {
		String realUrl = conn.getURL().toString();
		// 截取最后一个/以后的内容
		String fileName = realUrl.substring(realUrl.lastIndexOf("/") + 1);
		if (fileName.lastIndexOf(".") > 0) {
			return fileName;
		} else {
			// 无法从地址得到文件名时使用 unknown.tmp
			return "unknown.tmp";
		}

	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Running tasks are flagged to pause and pending ones cancelled, and each is saved as paused
	 * with its notification removed. A running task's onPostExecute still saves the pause and
	 * calls onPause, but skips the notification because of serviceDestory.
	 */
	@Override
	public void onDestroy() {
		if (tasks != null) {

			Iterator<Map.Entry<String, DownAsyc>> it = tasks.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, DownAsyc> entry = it.next();
				DownAsyc downAsyc = entry.getValue();
				if (downAsyc.getStatus().equals(AsyncTask.Status.RUNNING)) {
					downAsyc.state = PAUSE;
				} else if (downAsyc.getStatus().equals(AsyncTask.Status.PENDING)) {
					downAsyc.cancel(true);
				}
				downAsyc.serviceDestory = true;
				downAsyc.downloader.status = Downloader.STATE_PAUSE;
				Downloader.update(downAsyc.downloader);
				updateNotificationManager.cancel(downAsyc.downloader.notificationId);
			}
			tasks.clear();
		}
		super.onDestroy();
	}

	/**
	 * Opens its own connection just to read the headers. Example: "attachment;
	 * filename=report.pdf" gives "report.pdf", and File.getName drops any path part. A "filename="
	 * at index 0 is not used. On errors or an empty result, the last URL segment is returned,
	 * query string included. It returns null only if openConnection gives null.
	 */
	public static String getFileName(String mUrl) {
		String fileName = "";
		try {
			URL url = new URL(mUrl);
			URLConnection temp = url.openConnection();
			if (temp == null) {
				return null;
			}

			String disposition = temp.getHeaderField("Content-Disposition");
			String location = temp.getHeaderField("Content-Location");
			if (temp instanceof HttpURLConnection) {
				((HttpURLConnection) temp).disconnect();
			}

			if (disposition != null) {
				String condition = "filename=";
				int index = disposition.indexOf(condition);
				if (index > 0) {
					fileName = new File(disposition.substring(index + condition.length(), disposition.length())).getName();
				}
			} else if (location != null) {
				fileName = location.substring(location.lastIndexOf("/") + 1, location.length());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (fileName == null || "".equals(fileName)) {
			fileName = mUrl.substring(mUrl.lastIndexOf("/") + 1);
		}
		return fileName;
	}

}
