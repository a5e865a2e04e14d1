/*
 * Hosts one WebView that loads the saved portal address and acts as the native side of a
 * JavaScript bridge. Navigations whose scheme is the bridge scheme are caught by doUrlData and
 * passed to loadH5JS, which picks an action from the URL authority, runs native work, and answers
 * with window.jsbridge.call and the callbackId from the URL. Work that finishes later (scanner,
 * photo picker, face screens, audio upload, image saving, enterprise probe) parks its request URL
 * or callback id in fields and answers through onFragmentResult, AsyncTask callbacks or
 * saveImageCallback. Binding the download service starts an app-update check, whose dialogs may
 * download and install a newer package. The privacy-agreement flag decides when screenshot,
 * screen-recording and push listeners are registered.
 */
package com.soldenor.mlplayer;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soldenor.mlplayer.CMGlobal.H5_TYPE;
import com.soldenor.mlplayer.common.db.CourseItem;
import com.soldenor.mlplayer.common.db.CoursewareItem;
import com.soldenor.mlplayer.common.db.DownloadUtils;
import com.soldenor.mlplayer.common.db.MessageItem;
import com.soldenor.mlplayer.downloader.CMDownload;
import com.soldenor.mlplayer.downloader.CMDownloadService;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.face.CMFaceLicenseExpUI;
import com.soldenor.mlplayer.phone.PushMessageUtils;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.photopicker.fragment.PhotoPickerFragment;
import com.soldenor.mlplayer.ui.AttachLayout;
import com.soldenor.mlplayer.utils.BitmapUtils;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.LocalScormWebServer;
import com.soldenor.mlplayer.utils.PermissionUtils;
import com.soldenor.mlplayer.utils.ScreenRecorderManager;
import com.soldenor.mlplayer.utils.ScreenShotManager;
import com.soldenor.mlplayer.utils.ScreenShotUtils;
import com.soldenor.mlplayer.utils.SelectDialog;
import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.mlplayer.utils.ShotFileObserverUtils;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.mlplayer.utils.WorkAroundSoftwareKeyUtils;
import com.soldenor.mlplayer.utils.WxShareUtils;
import com.soldenor.mlplayer.zxing.CaptureActivity;
import com.soldenor.wdxuexi.BuildConfig;
import com.soldenor.wdxuexi.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fragment-result listener and registers itself through setmFragListener before it
 * starts the scanner and face screens, so their results and the photo picker's results arrive in
 * onFragmentResult.
 */
public class CMWDWebviewShell extends BaseActivity implements BaseActivity.OnFragmentResultListener {
    public static final String TAG = CMWDWebviewShell.class.getName();

    /**
     * Broadcast action that PushMessageToH5Receiver is registered for. Its extras carry a push
     * message that is handed to doActionForPushMsg.
     */
    public static final String WD_MESSAGE_RECEIVED = "COM.SOLDENOR.H5.MESSAGE_RECEIVED_ACTION";

    /**
     * Set to true in onResume and false in onStop. It is static, so other code can check it
     * without a reference to the activity.
     */
    public static boolean isForeground;

    private SharedPreferenceUtils spfUtils = null;

    /**
     * Request codes that onFragmentResult switches on. The scan code goes with the CaptureActivity
     * launch, the image code with the photo picker fragment, and the two face codes with
     * CMFaceLicenseExpUI.
     */
    private static final int REQUEST_CODE_SCAN = 100;   //扫二维码

    public static final int REQUEST_CODE_IMAGES = 101;  //选图片

    public static final int REQUEST_CODE_VIDEO = 102;   //选视频

    public static final int REQUEST_CODE_FACE_GATHER = 103; //采集人脸

    public static final int REQUEST_CODE_FACE_MONITOR = 104;    //人脸监控

    /**
     * Double-back-to-exit flag. exitAgain sets it, and a Timer clears it after 2 seconds.
     */
    boolean isExit = false;

    private WebView webview = null;

    /**
     * The single-Uri and multi-Uri file-chooser callbacks. A result is delivered to whichever one
     * is non-null, and both are then set to null so no value is sent twice.
     */
    public ValueCallback<Uri> mFilePathCallback;
    public ValueCallback<Uri[]> mFilePathCallbacks;

    String sUrl = null;

    /**
     * Bridge URL of the pending scan request. It is kept so SCAN_CALLBACK can read its callbackId
     * once the scanner returns.
     */
    String tempScanUrl = "";//扫码

    /**
     * Bridge URL of the pending audio-recording request. Its callbackId receives the upload
     * response in RECORDING_BACK.
     */
    String tempRecordUrl = "";//录音
    /**
     * Authorization and Referer values from the record request. uploadAudioFileForServer sends
     * them as HTTP headers.
     */
    String tempRecordAuthorization = "";//录音
    String tempRecordReferer = "";//录音

    private ProgressBar proOpenWeb = null;

    LinearLayout emptyLayout = null;
    TextView emptyText = null;

    /**
     * onServiceConnected fills these update-check results. An empty mDownUrl means no newer
     * version was found.
     */
    String mDownUrl = "";
    String mReleaseNote = "";
    String mVer = "";
    int innerCode = 0;
    /**
     * Holds 1 when the server's isUpgrade field is "1". mForceUpdateFlag then keeps the progress
     * dialog open after the download succeeds.
     */
    int mForceUpdate = 0;
    boolean mForceUpdateFlag = false;

    /**
     * Recording-dialog state. 0 means dismissing the dialog should bring back the floating record
     * bar; 1 means recording was cancelled or finished, so the bar stays hidden.
     */
    int mFlag = 0;

    /**
     * bitmap holds the WebView capture while it is being saved. bEnableCapture blocks a second
     * capture until the save callback runs.
     */
    private Bitmap bitmap = null;
    private boolean bEnableCapture = true;

    private String mTitle = "";

    /**
     * Read from the "we_login" extra. When it is true and the page reports islogin=true, the
     * activity finishes with RESULT_OK.
     */
    boolean fromWELogin = false;
    /**
     * Created lazily for the delayed push-registration step after privacy agreement. onDestroy
     * clears its callbacks.
     */
    Handler mHandler = null;

    /**
     * Login name that stored push messages are keyed by. If the page has not supplied it, it is
     * loaded from the "MiPushClient" preferences.
     */
    private String mLoginId;

    //是否可以下载课程
    private boolean isCourseDownload = false;
    /**
     * Set by ALL_COURSE_DATA. While it is empty, dataChangeListener pushes no download progress to
     * the page.
     */
    String tempAllDownloadUrl = "";
    /**
     * callbackId saved from the last SCREEN_RECORD_STATUS request.
     */
    String screenCallback = "";
    /**
     * "1" turns on reports to the page about screenshots, screen recording and leaving or
     * returning to the foreground. Any other value turns them off. LIMIT_SCREEN_REPORT sets it.
     */
    String screenReportFlag = "0";
    /**
     * The pending FACE_RECOGNIZE request: its URL, whose callbackId faceCallback answers, plus the
     * Authorization, Referer, flag and state values read from it.
     */
    String tempFaceUrl = "";
    String tempFaceAuthorization = "";
    String tempFaceReferer = "";
    String tempFaceFlag = "";
    String tempFaceState = "";

    /**
     * Last tags and alias received from the page. After privacy agreement they are registered with
     * JPush again, 5 seconds later.
     */
    String tags = null;
    String alias = null;

    /**
     * DownloadUtils calls this on download data changes. Once the page has asked for the course
     * list, it pushes the current course as JSON to the page's updateDownProgress handler.
     */
    private DownloadUtils.DataChangeListener dataChangeListener = new DownloadUtils.DataChangeListener() {
        @Override
        public void noticeDataChange() {
            if (TextUtils.isEmpty(tempAllDownloadUrl))
                return;

            CourseItem courseItem = DownloadUtils.getInstance().getCurrentCourseData();
            loadH5JS(H5_TYPE.DOWNLOAD_CURRENT_COURSE_BACK, "", getDownloadCourseData(courseItem));
        }
    };

    /**
     * Screen size read at creation time, in portrait. The fullscreen custom view uses the two
     * values swapped.
     */
    int height;
    int width;
    ViewGroup webViewLayout;
    ViewGroup mainLayout;
    /**
     * Chrome client that handles fullscreen video, page progress, file choosers and the page's
     * media permission requests.
     */
    private WebChromeClient mChromeClient = new WebChromeClient() {
        private View myView = null;
        private CustomViewCallback myCallback = null;

        @SuppressWarnings("deprecation")
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        // 处理Javascript中的Alert
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            return super.onJsAlert(null /* view */, url, message, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Answers each geolocation prompt with allow. Passing false for retain means the
            // answer is not remembered.
            callback.invoke(origin, true, false);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback){
            // If a custom view is already showing, the new request only causes the held callback
            // to be told its view is hidden, and nothing is swapped in.
            if (myCallback != null) {
                myCallback.onCustomViewHidden();
                myCallback = null;
                return;
            }

            // Replaces the WebView in its parent with the player view. onHideCustomView later puts
            // the WebView back in the same parent.
            ViewGroup parent = (ViewGroup) webview.getParent();
            parent.removeView(webview);
            parent.addView(view);
            myView = view;
            myCallback = customViewCallback;
            mChromeClient = this;

            // Goes fullscreen: sets the fullscreen window flag, removes the status-bar padding and
            // forces landscape.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);

            mainLayout.setPadding(0,0,0,0);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // The width and height were measured in portrait, so they are swapped for landscape.
            // For a 1080x2340 screen the view becomes 2340 wide and 1080 high.
            myView.getLayoutParams().height = width;
            myView.getLayoutParams().width = height;
            mainLayout.requestLayout();
        }

        // 当WebView进度改变时更新窗口进度
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            proOpenWeb.setProgress(newProgress);
            // The bar is hidden at 100. onPageStarted shows it again for the next load.
            if (newProgress == 100) {
                proOpenWeb.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onHideCustomView() {
            // Reverses onShowCustomView. It tells the player it is hidden, restores full-size
            // layout parameters, swaps the WebView back in, clears fullscreen, restores the
            // status-bar padding and returns to portrait.
            if (myView != null) {
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                }
                myView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                myView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                ViewGroup parent = (ViewGroup) myView.getParent();
                parent.removeView(myView);
                parent.addView(webview);
                myView = null;

            }
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            mainLayout.setPadding(0, StatusBarUtil.getStatusBarHeight(CMWDWebviewShell.this), 0, 0);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbacks, FileChooserParams fileChooserParams) {
            // Cancels any chooser still waiting, so the WebView never has two choosers open at
            // once.
            clearChooser();
            mFilePathCallbacks = filePathCallbacks;
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes().length > 0) {
                String[] types = fileChooserParams.getAcceptTypes();
                boolean image = false, video = false, audio = false;
                for (String type : types) {
                    if (type.toLowerCase().contains("image")) {
                        image = true;
                    }
                    if (type.toLowerCase().contains("video")) {
                        video = true;
                    }
                    if (type.toLowerCase().contains("audio")) {
                        audio = true;
                    }
                }
                if (image && video) {
                    showSelectDialog();
                } else if (image) {
                   takePicture();
                } else if (video) {
                    takeVideo();
                } else if (audio) {
                   updateFileToH5();
                } else {
                    showSelectDialog();
                }
            } else {
                showSelectDialog();
            }
            // Returning true tells the WebView that mFilePathCallbacks will be answered, either
            // with files or with null from clearChooser.
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            try {
                // Kept so that the grant callbacks in the live-permission chain can grant the
                // request later.
                mPermissionRequest = request;
                String[] resources = request.getResources();
                // Only requests whose origin host equals the host of the configured portal domain
                // are considered; all others are denied.
                if (resources != null && request.getOrigin() != null
                        && TextUtils.equals(request.getOrigin().getHost(), Uri.parse(CMGlobal.mGlobalDoMain).getHost())) {
                    List<String> stringList = Arrays.asList(resources);
                    // For audio capture, system permission requests 3 and 4 are made with
                    // defaultGrant. Their results do not decide this request.
                    if (stringList.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        PermissionUtils.requestPermission(CMWDWebviewShell.this, 3, defaultGrant);

                        PermissionUtils.requestPermission(CMWDWebviewShell.this, 4, defaultGrant);
                    }
                    // 仅在系统已授予对应权限时授予页面
                    if ((!stringList.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) || ContextCompat.checkSelfPermission(CMWDWebviewShell.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                            && (!stringList.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) || ContextCompat.checkSelfPermission(CMWDWebviewShell.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                } else {
                    request.deny();
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Created on first use by showSelectDialog and reused after that. onDestroy dismisses it.
     */
    SelectDialog selectDialog = null;



    /**
     * The update-download progress dialog and its bar, created lazily by onStart or onProgress.
     */
    Dialog progressDialog;
    ProgressBar progressBar;
    Downloader mDownloader = null;
    /**
     * Created in onCreate and set to null by stopDownloadService. Binding it triggers
     * onServiceConnected, which runs the version check.
     */
    CMDownload cmDownload;
    /**
     * Listener for the update-package download and for the service connection that starts the
     * version check.
     */
    private Downloader.OnDownloadListener onDownloadListener = new Downloader.OnDownloadListener() {

        @Override
        public void onStart(int id) {
            // Creates the dialog if needed, shows it, and resets progress to 0 for the new
            // download.
            if (progressDialog == null) {
                View layout = LayoutInflater.from(CMWDWebviewShell.this).inflate(R.layout.download_app_progress, null);
                progressBar = layout.findViewById(R.id.progressBar);
                progressDialog = DialogUtils.createCustomDialog(CMWDWebviewShell.this, layout);
                progressDialog.show();
            }
            progressDialog.show();
            progressBar.setProgress(0);

        }

        @Override
        public void onDowning(int id) {
        }

        @Override
        public void onCancel(int id) {
            // A cancelled or failed download stops the service, and no install is attempted.
            stopDownloadService();
        }

        @Override
        public void onPause(int id) {
        }

        @Override
        public void onFail(int id) {
            stopDownloadService();
        }

        @Override
        public void onSuccess(int id, String path) {
            if (progressBar != null)
                progressBar.setProgress(100);
            // A forced update keeps the dialog on screen, so the user cannot go back into the app
            // while the installer opens.
            if (!mForceUpdateFlag && progressDialog != null)
                progressDialog.dismiss();
            File file = new File(path);

            // The package installer is opened only if the downloaded file exists. The service is
            // stopped either way.
            if (file.exists()) {
                Utils.openApkfile(file,CMWDWebviewShell.this);
            }
            stopDownloadService();
        }

        @Override
        public void onProgress(int id, int progress, long downSize, long totalSize, long downloadSpeed) {
            // Creates the dialog if onStart has not done so, then shows the given progress value.
            if (progressDialog == null) {
                View layout = LayoutInflater.from(CMWDWebviewShell.this).inflate(R.layout.download_app_progress, null);
                progressBar = layout.findViewById(R.id.progressBar);
                progressDialog = DialogUtils.createCustomDialog(CMWDWebviewShell.this, layout);
                progressDialog.show();
            }
            progressDialog.show();

            progressBar.setProgress(progress);
        }

        @Override
        public void onServiceConnected() {
            // Clears earlier results so that a failed or empty response leaves mDownUrl empty and
            // no dialog appears.
            mDownUrl = "";
            mReleaseNote = "";
            mVer = "";
            mForceUpdate = 0;

            // Asks the portal whether a newer version exists for this app's inner version code.
            // OkHttp's enqueue runs the callbacks on a background thread, so the dialogs below are
            // posted to the UI thread.
            String serverUrl = CMGlobal.mGlobalDoMain + "/user/api/version/check?pid=33&ver=" + BuildConfig.INNER_VERSION_CODE;
            OkHttpClient client = new OkHttpClient();
            Request httpReq = new Request.Builder().url(serverUrl).get().build();
            Call call = client.newCall(httpReq);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure stops the download service, and no dialog is shown.
                    stopDownloadService();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();

                    if (!TextUtils.isEmpty(res)) {

                        try {
                            JSONObject jsonObject = new JSONObject(res);

                            // Only a response whose code is "0" and that has a data object is
                            // read. Any other response leaves mDownUrl empty, and the service is
                            // stopped.
                            if (jsonObject.getString("code") == null || !jsonObject.getString("code").equalsIgnoreCase("0")) {
                            } else if (jsonObject.getJSONObject("data") != null) {
                                JSONObject jsonData = jsonObject.getJSONObject("data");

                                jsonData.getString("pid");

                                mVer = jsonData.getString("verName");
                                innerCode = jsonData.getInt("verNo");

                                // Offers an update only when the server's verNo is higher than the
                                // build's inner code. For example, build 120 and server 121 fill
                                // mDownUrl, while server 120 leaves it empty.
                                if (!TextUtils.isEmpty(jsonData.getString("verNo")) && BuildConfig.INNER_VERSION_CODE < innerCode) {
                                    mDownUrl = jsonData.getString("downUrl");
                                    mReleaseNote = jsonData.getString("verCaption");
                                    // isUpgrade "1" makes the update forced; any other value makes
                                    // it optional.
                                    mForceUpdate = jsonData.getString("isUpgrade").equalsIgnoreCase("1") ? 1 : 0;
                                }

                            }
                        } catch (Exception e) {

                        }

                        // Publishes the update details on CMGlobal before any dialog is shown.
                        if (!TextUtils.isEmpty(mDownUrl)) {
                            CMGlobal.getInstance().cmUmengUpdateData.newVersion = true;
                            CMGlobal.getInstance().cmUmengUpdateData.downUrl = mDownUrl;
                            CMGlobal.getInstance().cmUmengUpdateData.versionCode = mVer;
                            CMGlobal.getInstance().cmUmengUpdateData.innerCode = innerCode;
                            CMGlobal.getInstance().cmUmengUpdateData.versionNote = mReleaseNote;

                            // The version number the user last chose to skip. An optional update
                            // with that number is not offered again.
                            SharedPreferences Sp = getSharedPreferences("ignore_update", MODE_PRIVATE);
                            final String IgnoreVersion = Sp.getString("ignore_version", null);

                            CMWDWebviewShell.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A forced update shows a dialog that cannot be cancelled and
                                    // offers only two choices: close the app or download.
                                    if (mForceUpdate == 1) {
                                        mForceUpdateFlag = true;
                                        DialogUtils.createAlertDialog(CMWDWebviewShell.this)
                                                .setCancelable(false)
                                                .setTitle(R.string.has_update)
                                                .setMessage(CMWDWebviewShell.this.getString(R.string.we_version, mVer) + "\n\n" + CMWDWebviewShell.this.getString(R.string.version_desc) + "\n" + mReleaseNote)
                                                .setNegativeButton(R.string.close_app, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        stopDownloadService();
                                                        CMWDWebviewShell.this.finish();
                                                    }
                                                })
                                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                            startDownload(mDownUrl);
                                                    }
                                                })
                                                .show();

                                    } else if (!String.valueOf(innerCode).equals(IgnoreVersion)) {
                                        DialogUtils.createAlertDialog(CMWDWebviewShell.this)
                                                .setCancelable(false)
                                                .setTitle(R.string.has_update)
                                                .setMessage(CMWDWebviewShell.this.getString(R.string.we_version, mVer) + "\n\n" + CMWDWebviewShell.this.getString(R.string.version_desc) + "\n" + mReleaseNote)
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        SharedPreferences ignoreUpdate = getSharedPreferences("ignore_update", MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = ignoreUpdate.edit();
                                                        editor.putString("ignore_version", String.valueOf(innerCode)).apply();
                                                        dialog.dismiss();
                                                        stopDownloadService();
                                                    }
                                                })
                                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        startDownload(mDownUrl);
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            });
                        } else
                        {
                            stopDownloadService();
                        }
                    } else
                    {
                        stopDownloadService();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // When this launch only brought an existing task to the front, this instance finishes at
        // once and skips the rest of setup.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
                fromWELogin = bundle.getBoolean("we_login", false);
        }
        // The launch screen is shown once per process. The CMGlobal flag stops it from being shown
        // again.
        if (!CMGlobal.getInstance().mEnterLaunchUI) {
            startActivity(new Intent(this, CMLaunchUI.class));
            overridePendingTransition(0, 0);
            CMGlobal.getInstance().mEnterLaunchUI = true;
        }

        // Domain and path saved by a successful enterprise change. The defaults apply until one
        // happens.
        SharedPreferences spf = getSharedPreferences("ChangeEnterprise", MODE_PRIVATE);
        CMGlobal.mGlobalDoMain = spf.getString("domain","https://learning-portal.example");
        CMGlobal.mGlobalPath = spf.getString("path","/clientcn/");

        //离线下载
        DownloadUtils.getInstance().clearDownloadTasks();
        // Removed again in onDestroy, so DownloadUtils does not keep calling into a finished
        // activity.
        DownloadUtils.getInstance().setDataChangeListener(dataChangeListener);
        setContentView(R.layout.ui_webview_shell);
        // Android O and later need startForegroundService for a background start. Failures are
        // printed and otherwise ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                startForegroundService(new Intent(this, CMDownloadService.class));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                }
        }else {
            try {
                startService(new Intent(this, CMDownloadService.class));
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        workAroundUtils = new WorkAroundSoftwareKeyUtils(this);
        workAroundUtils.addOnGlobalLayoutListener();

        // The listeners are registered here only if the user agreed earlier. Otherwise
        // initAfterGetPrivacyPolicy registers them when the page reports agreement.
        spfUtils = SharedPreferenceUtils.newInstance(new WeakReference<>(getApplication()));
        if (spfUtils.getBoolean("privacy_agreement")) {
            registerScreenShotListener(true);
            registerScreenRecorderListener(true);
            registerMessageReceiver();
        }

        CMGlobal.getScreenSize();
        width = CMGlobal.mWidth;
        height = CMGlobal.mHeight;
        // Shows the loading cover. It stays up until the page sends HIDELOADINGUI or the load
        // fails.
        initLoading();
        startWait();

        // Must exist before inspectPermission or permission code 2 call bindService on it.
        cmDownload = new CMDownload(this, onDownloadListener);

        // The WebView is created in initView and configured in initWebview. Both must run before
        // the first loadUrl.
        initView();
        initWebview();
        loadUrl(CMGlobal.mGlobalDoMain + CMGlobal.mGlobalPath);

        // Runs after setContentView, because it looks up the floating record bar's views.
        initAttach();

        setmFragListener(this);

        if (TextUtils.isEmpty(mLoginId))
            mLoginId = getSharedPreferences("MiPushClient", Context.MODE_PRIVATE).getString("loginId", "");
    }

    /**
     * Runs its body once. Storing privacy_agreement=true makes every later call do nothing.
     * inspectPermission binds the download service, and that starts the update check.
     */
    private void initAfterGetPrivacyPolicy() {
        if (!spfUtils.getBoolean("privacy_agreement", false)) {
            inspectPermission();
            spfUtils.putBoolean("privacy_agreement", true);
            if (getApplication() instanceof CMMPlayer) {
                //初始化数据
                ((CMMPlayer) getApplication()).initData();
                registerScreenShotListener(true);
                registerScreenRecorderListener(true);
            }
            //注册接收推送Radio
            registerMessageReceiver();
        }
    }

    /**
     * Builds the WebView in code and adds it to webViewLayout. The fullscreen swap relies on that
     * parent. Tapping the error page reloads the current page.
     */
    private void initView() {
        mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setPadding(0, StatusBarUtil.getStatusBarHeight(CMWDWebviewShell.this), 0, 0);

        webViewLayout = findViewById(R.id.webViewLayout);
        webview = new WebView(this);
        webViewLayout.addView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        emptyLayout = findViewById(R.id.emptyLayout);
        emptyText = findViewById(R.id.emptyText);
        emptyText.setText(R.string.web_interd);
        emptyText.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.but_webrefresh_fg,0,0);
        emptyLayout.setClickable(true);
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyRefresh();
            }
        });
        setLeftBack();
        emptyLayout.setBackgroundResource(R.color.common_bg_light);

        proOpenWeb = findViewById(R.id.webProgressBar);
    }

    private void initWebview() {
        WebSettings settings = webview.getSettings();

        // Appends ".0" to a whole-number Android version in the user agent. "Android 10" has an
        // empty group 2, so it becomes "Android 10.0". "Android 9.0.1" already has a minor part
        // and is left as it is.
        Pattern p = Pattern.compile("(A|a)ndroid\\s+\\d+((\\.\\d)*)");

        Matcher m = p.matcher(settings.getUserAgentString());

        if (m.find() && TextUtils.isEmpty(m.group(2))) {

            settings.setUserAgentString(m.replaceAll(m.group() + ".0"));

        }

        settings.setLoadWithOverviewMode(true);

        settings.setMediaPlaybackRequiresUserGesture(false);

        // With LOAD_NO_CACHE, pages and resources are fetched from the network on each load.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true); // 设置可以使用localStorage
        settings.setAppCacheMaxSize(Long.MAX_VALUE); // 应用可以有缓存
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setSupportMultipleWindows(false); // 不支持多窗口
        settings.setAppCachePath(getDir("appcache", MODE_PRIVATE).getPath()); // 设置缓存路径
        settings.setDatabasePath(getDir("databases", MODE_PRIVATE).getPath()); // 数据库缓存路径

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //适配https
            settings.setMixedContentMode(settings.getMixedContentMode());
        }

        // Below KitKat the WebView draws with a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webview.setDrawingCacheEnabled(true);
        // Every navigation goes through WDWebViewClient, which sends bridge URLs to doUrlData.
        webview.setWebViewClient(new WDWebViewClient());

        webview.setWebChromeClient(mChromeClient);
    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //消息数据
    public String getMessageData()
    {
        JSONArray array = new JSONArray();

        try {
    List<MessageItem> list = MessageItem.getAllMessage(mLoginId);

            if (list != null && list.size() > 0) {
                for (MessageItem item : list) {
                    JSONObject object = new JSONObject();
                    object.put("_id", item.msgId);
                    object.put("_msg", item.msg);
                    object.put("_type", item.type);
                    object.put("_key",item.key);
                    object.put("_adddate", item.addDate);
                    object.put("_isread", item.isRead);
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
            return array.toString();
    }

    /**
     * One JSON object per downloaded course. _count is the number of coursewares the course holds.
     * It returns "[]" when there are none.
     */
    public String getCourseData()
    {
        JSONArray array = new JSONArray();

        try {
            List<CourseItem> list = DownloadUtils.getInstance().getCourseData();

            if (list != null && list.size() > 0) {
                for (CourseItem item : list) {
                    JSONObject object = new JSONObject();
                    object.put("_id", item.courseId);
                    object.put("_title", item.title);
                    object.put("_image", item.image);
                    object.put("_flag",item.flag);
                    object.put("_status", item.status);
                    object.put("_count", item.mList.size());
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Lists the coursewares of the first course whose id matches (ignoring case) and that has at
     * least one courseware. Sizes are formatted by FileUtils, and _speed keeps the trimmed text
     * before the first '-', so "1.2MB/s - x" becomes "1.2MB/s".
     */
    public String getCoursewareData(String id)
    {
        JSONArray array = new JSONArray();

        try {
            List<CourseItem> list = DownloadUtils.getInstance().getCourseData();

            if (list != null && list.size() > 0) {
                for (CourseItem item : list) {
                    // 取第一个有课件的同id课程
                    if (item.courseId.equalsIgnoreCase(id) && item.mList.size() > 0)
                    {
                        for (CoursewareItem citem : item.mList)
                        {
                            JSONObject object = new JSONObject();
                            object.put("_id", citem.coursewareId);
                            object.put("_title", citem.title);
                            object.put("_setid", citem.courseId);
                            object.put("_type", citem.type);
                            object.put("_url",citem.url);
                            object.put("_progress", citem.downloadProgress);
                            object.put("_status", citem.status);
                            object.put("_currsize", FileUtils.FormetFileSize(citem.currSize));
                            object.put("_totalsize", FileUtils.FormetFileSize(citem.totalSize));

                            if (!TextUtils.isEmpty(citem.downloadSpeed))
                            {
                                object.put("_speed", citem.downloadSpeed.split("-")[0].trim());
                            }
                            array.put(object);
                        }
                        break;
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Same course fields as getCourseData, plus an "item" array with each courseware's progress. A
     * null course gives "{}".
     */
    public String getDownloadCourseData(CourseItem courseItem)
    {
        JSONObject object = new JSONObject();
        if (courseItem != null)
        {
            try {
                    object.put("_id", courseItem.courseId);
                    object.put("_title", courseItem.title);
                    object.put("_image", courseItem.image);
                    object.put("_flag",courseItem.flag);
                    object.put("_status", courseItem.status);
                    object.put("_count", courseItem.mList.size());
                    JSONArray ulist = new JSONArray();

                    for (CoursewareItem citem : courseItem.mList){
                                JSONObject uiobj = new JSONObject();

                                uiobj.put("_id", citem.coursewareId);
                                uiobj.put("_title", citem.title);
                                uiobj.put("_setid", citem.courseId);
                                uiobj.put("_type", citem.type);
                                uiobj.put("_url",citem.url);
                                uiobj.put("_progress", citem.downloadProgress);
                                uiobj.put("_status", citem.status);
                                uiobj.put("_currsize", FileUtils.FormetFileSize(citem.currSize));
                                uiobj.put("_totalsize", FileUtils.FormetFileSize(citem.totalSize));

                                if (!TextUtils.isEmpty(citem.downloadSpeed)) {
                                    uiobj.put("_speed", citem.downloadSpeed.split("-")[0].trim());
                                }

                                ulist.put(uiobj);
                            }
                            object.put("item", ulist);
                    }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return object.toString();
    }

    PushMessageToH5Receiver pushMessageToH5Receiver;

    /**
     * Reuses one receiver instance. Priority 1000 matters only for ordered broadcasts of this
     * action.
     */
    public void registerMessageReceiver() {
        if (pushMessageToH5Receiver == null) {
            pushMessageToH5Receiver = new PushMessageToH5Receiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(WD_MESSAGE_RECEIVED);
        registerReceiver(pushMessageToH5Receiver, filter);
    }

    /**
     * Unregisters only if a receiver exists, so calling it when nothing was registered does no
     * harm.
     */
    public void cancelRegisterMessageReceive() {
        if (pushMessageToH5Receiver != null) {
            unregisterReceiver(pushMessageToH5Receiver);
        }
        pushMessageToH5Receiver = null;
    }

    private NotificationManager mNotificationManager;
    /**
     * Gets the NotificationManager on first use and cancels the notification with the given id.
     * READ_PUSH_MESSAGE uses it to clear the notification of a message that was read.
     */
    public synchronized void cleanMsgNotify(int notifyID) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancel(notifyID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for all WebViews in the process. onResume resumes
        // them.
        webview.onPause();
        webview.pauseTimers();

        // Screenshot file watching runs only while the activity is resumed. onResume starts it
        // again.
        ShotFileObserverUtils.stopSnapshotWatching();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Tells the page the app has come back to the foreground, but only while screen reporting
        // is on.
        if ((null != webview) && "1".equalsIgnoreCase(screenReportFlag)) {
            onStartForeground();
        }
    }

    private void onStartForeground()
    {
        // The first return after a face result is not reported, because leaving for the face
        // screen is not a real screen switch. The flag is cleared so the next return is reported.
        if (mScreenToggleForFace)
        {
            mScreenToggleForFace = false;
            return;
        }

        // Status "3" marks returning to the foreground. onStopBackground sends "2", the screenshot
        // listeners send "1", and the screen-recording listener sends "4".
        String backMsg = "{\"status\":\"3\", \"msg\":\"切屏入\" }";
        final String js = "javascript:window.jsbridge.call('screenShot','" + backMsg + "')";

        webview.evaluateJavascript(js, null);
    }

    private void onStopBackground()
    {
        String backMsg = "{\"status\":\"2\", \"msg\":\"切屏出\" }";
        final String js = "javascript:window.jsbridge.call('screenShot','" + backMsg + "')";

        webview.evaluateJavascript(js, null);
    }

    @Override
    public void onStop() {

        super.onStop();
        isForeground = false;

        // Reports leaving the foreground while screen reporting is on.
        if ((null != webview) && "1".equalsIgnoreCase(screenReportFlag)) {
            onStopBackground();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        webview.onResume();
        webview.resumeTimers();

        // After a share the two CMGlobal flags are set, and the share result is sent to the page
        // once when the activity returns. Both flags are then reset.
        if (CMGlobal.mWxShareFlag && CMGlobal.mWxShareCallbackFlag){
            shareCallback(true);
            CMGlobal.mWxShareFlag = false;
            CMGlobal.mWxShareCallbackFlag = false;
        }

        // Reports a screenshot file to the page once per path. The path is compared with the last
        // reported one, which ScreenShotManager also updates, so the two watchers do not report
        // the same file twice.
        ShotFileObserverUtils.setSnapShotCallBack(new ShotFileObserverUtils.ISnapShotCallBack() {
            @Override
            public void snapShotTaken(String path) {
                if (!TextUtils.isEmpty(path)) {
                    if (!path.equalsIgnoreCase(mScreenShotLastImagePath) && (null != webview) && "1".equalsIgnoreCase(screenReportFlag)) {
                        // The observer may call back off the main thread, and evaluateJavascript
                        // must run on the UI thread.
                        CMWDWebviewShell.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                        String backMsg = "{\"status\":\"1\", \"msg\":\"截屏\" }";
                        final String js = "javascript:window.jsbridge.call('screenShot','" + backMsg + "')";

                                webview.evaluateJavascript(js, null);
                        mScreenShotLastImagePath = path;
                            }
                        });

                    }
                }
            }
        });
        ShotFileObserverUtils.startSnapshotWatching();
    }

	@Override
    public void onDestroy() {
        // Teardown order: pending handler work first, then views and media, then the WebView,
        // receivers, the download service, cached recordings and the screenshot and recording
        // listeners.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (workAroundUtils != null) {
            workAroundUtils.reMoveOnGlobalLayoutListener();
        }

        //释放图片
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;

        if (selectDialog != null) {
            selectDialog.dismiss();
            selectDialog = null;
        }

        // Stops and releases a recorder that is still active, so the microphone is freed before
        // the activity goes away.
        if (mAttachMediaRecorder != null) {
            mAttachMediaRecorder.stop();
            mAttachMediaRecorder.reset();
            mAttachMediaRecorder.release();
            mAttachMediaRecorder = null;
        }
        DownloadUtils.getInstance().setDataChangeListener(null);
        DownloadUtils.getInstance().destroy();

        // Stops the local courseware web server started by proxyUrl or proxyUrlOther.
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        if (webview != null) {
            // Loads a blank page and detaches the WebView before destroying it, so the page's
            // scripts and media stop first. Errors from destroy are ignored.
            webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            final ViewGroup parent = (ViewGroup) webview.getParent();

            if (parent != null) {
                parent.removeView(webview);
            }
            webview.setVisibility(View.GONE);
            webview.stopLoading();
            webview.clearHistory();
            webview.clearView();
            webview.removeAllViews();

            try {
                webview.destroy();
            } catch (Throwable ex) {
            }

            webview = null;
        }

        //注销接收Radio
        cancelRegisterMessageReceive();
        cancelRegisterFaceReceive();

        // Unbinds and stops the update download service, if it is still running.
        stopDownloadService();

        // 清除拍摄的照片和视频,录音
        FileUtils.deleteRecordCacheFiles();

        unregisterScreenShotListener();

        unregisterScreenRecorderListener();
        super.onDestroy();
    }

    public void loadUrl(String aUrl) {
        // History is cleared before the new load, so Back does not return to a page of the earlier
        // site.
        webview.clearHistory();
        webview.loadUrl(aUrl);
    }

    protected void emptyRefresh() {
         webview.reload();
    }

    // 如果页面中链接，如果希望点击链接继续在当前browser中响应，而不是新开Android的系统browser中响应该链接，必须覆盖 webview的WebViewClient对象
    private boolean doUrlData(String aUrl) {
        Uri uri = Uri.parse(aUrl);
        String scheme = uri.getScheme();
        String action = uri.getAuthority();
        String targetUrl = uri.getQuery();

        if (scheme.equals(H5_TYPE.SCHEME_TAG)) {
            loadH5JS(action, aUrl, "");
            return true;
        }

        // A link whose query contains "wdtarget=_blank" opens in HyperLinkActivity with the marker
        // removed, so "a?x=1&wdtarget=_blank" becomes "a?x=1&".
        if (targetUrl != null && targetUrl.toLowerCase().contains("wdtarget=_blank")) {
            HyperLinkActivity.actionStart(CMWDWebviewShell.this, aUrl.replace("wdtarget=_blank",""));
            return true;
        }

        // False lets the WebView load ordinary links itself.
        return false;
    }

    /**
     * Handles one bridge action. Branches that reply put a script in js, which is run once at the
     * end. Branches that need no reply leave js empty, and some return early. Nothing happens once
     * the WebView has been destroyed.
     */
    public void loadH5JS(String action, String aUrl, String revstr) {
        if (webview == null) {
            return;
        }
        String js = "";
        // Sets window.shouldLoadJsBridge to the given value. The page client sends "true" when
        // each page starts and finishes.
        if (action.equals(H5_TYPE.LOADBRIDGE)) {
            js = "window.shouldLoadJsBridge = " + revstr;
            js = "javascript:" + js;
        } else if (action.equals(H5_TYPE.BRIDGE_READY)) {
            // Answers the page's ready check with true. A push message carried by the launch
            // intent is then replayed, because the page can only receive it once the bridge is
            // ready.
            js = "javascript:window.jsbridge.call('" + FileUtils.getCallBackByURL(aUrl, "callbackId") + "','true')";

            if (getIntent() != null) {
                if (!TextUtils.isEmpty(getIntent().getStringExtra(PushMessageUtils.CMDKEYS)) && !TextUtils.isEmpty(getIntent().getStringExtra(PushMessageUtils.CMDTYPE))) {
                    String msg = getIntent().getStringExtra(PushMessageUtils.PUSHMSG);
                    String cmdType = getIntent().getStringExtra(PushMessageUtils.CMDTYPE);
                    String cmdKey = getIntent().getStringExtra(PushMessageUtils.CMDKEYS);
                    String cmdId = getIntent().getStringExtra(PushMessageUtils.CMDID);
                    String title = getIntent().getStringExtra(PushMessageUtils.PUSHTITLE);
                    int notifyId = getIntent().getIntExtra(PushMessageUtils.NOTIFY_ID, 0);
                    boolean isClicked = getIntent().getBooleanExtra(PushMessageUtils.ISCLICKED, false);
                    boolean isActivity = getIntent().getBooleanExtra(PushMessageUtils.ISACTIVITY, false);

                    doActionForPushMsg(title, msg, cmdType, cmdKey, "", isClicked,cmdId, isActivity, notifyId);
                }
            }
        } else if (action.equals(H5_TYPE.SUPPORT_CHANGE_ENTERPRISE)) {
            // Replies true only when the build allows enterprise switching. Otherwise the page
            // gets no reply.
            if (BuildConfig.SWITCH_CHANGE_ENTERPRISE == 1) {
                js = "javascript:window.jsbridge.call('" + FileUtils.getCallBackByURL(aUrl, "callbackId") + "','true')";
            }
        } else if (action.equalsIgnoreCase(H5_TYPE.HIDELOADINGUI)) {
            // The page asks for the loading cover to be removed. It is hidden only if it is still
            // visible.
            if (findViewById(R.id.loadingLayout).getVisibility() == View.VISIBLE) {
                cancelWait();
                findViewById(R.id.loadingLayout).setVisibility(View.GONE);
            }
        } else if (action.equals(H5_TYPE.SCAN)) {
            // Saves the request so its callbackId can be answered. The scan result comes back in
            // onFragmentResult under REQUEST_CODE_SCAN and is returned through SCAN_CALLBACK.
            tempScanUrl = aUrl;

            Intent intent = new Intent(CMWDWebviewShell.this, CaptureActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putInt("mode", 6);// 进入扫描条形码界面
            intent.putExtras(mBundle);
            setmFragListener(CMWDWebviewShell.this);

            startActivityForResult(intent, REQUEST_CODE_SCAN);
        } else if (action.equals(H5_TYPE.captureScreen)) {
            captureScreenPicture();
        } else if (action.equals(H5_TYPE.SCAN_CALLBACK)) {
            // The scanned text is escaped because it is placed in a single-quoted script string.
            // For example, it's becomes it\'s.
            js = "javascript:window.jsbridge.call('" + FileUtils.getCallBackByURL(aUrl, "callbackId") + "','"
                    + escapeJs(revstr) + "')";
        } else if (action.equals(H5_TYPE.LOGOUT)) {
            CMGlobal.getInstance().LogOut(this);
            finish();
        } else if (action.equals(H5_TYPE.SETALIAS)||action.equals(H5_TYPE.RESET_SETALIAS)) {
            // With push enabled in the build, an empty alias deletes the JPush alias.
            // RESET_SETALIAS sets it. A plain SETALIAS only stores it for the delayed registration
            // after privacy agreement. With push disabled, push is stopped.
            if (BuildConfig.SWITCH_J_PUSH == 1) {
                alias = FileUtils.getCallBackByURL(aUrl, "alias");
                if (TextUtils.isEmpty(alias)) {//删除别名
                    JPushInterface.deleteAlias(getApplication(), JPUSH_SEQUENCE_ALIAS);
                } else {
                    if (action.equals(H5_TYPE.RESET_SETALIAS)) {
                        JPushInterface.setAlias(getApplication(), JPUSH_SEQUENCE_ALIAS, alias);
                    }
                }
            } else {
                JPushInterface.stopPush(this);
            }
        } else if (action.equals(H5_TYPE.SETTAGS)||action.equals(H5_TYPE.RESET_SETTAGS)) {
            // Same pattern for tags. The whole tags value is registered as one tag, and the
            // download state in DownloadUtils is destroyed afterwards.
            if (BuildConfig.SWITCH_J_PUSH == 1) {
                tags = FileUtils.getCallBackByURL(aUrl, "tags");
                if (TextUtils.isEmpty(tags)) {//清除所有标签
                    JPushInterface.cleanTags(getApplication(), JPUSH_SEQUENCE_TAGS);
                } else {
                    if (action.equals(H5_TYPE.RESET_SETTAGS)) {
                        Set<String> tagset = new LinkedHashSet<String>();
                        tagset.add(tags);
                        JPushInterface.setTags(getApplication(), JPUSH_SEQUENCE_TAGS, tagset);
                    }
                }

                DownloadUtils.getInstance().destroy();

            } else {
                JPushInterface.stopPush(this);
            }
        } else if (action.equals(H5_TYPE.VERSION_INFORMATION)) {
            toastShow(R.string.abouttext);
        } else if (action.equalsIgnoreCase(H5_TYPE.DESTROY_INPUT)) {
            clearChooser();
        } else if (action.equals(H5_TYPE.RECORDING_AUDIO)) {
            //录音
            clearChooser();
            // Keeps the request URL and headers for the later upload, then opens the record
            // dialog. Any pending file chooser is cancelled first.
            tempRecordUrl = aUrl;
            tempRecordAuthorization = FileUtils.getCallBackByURL(aUrl, "Authorization");
            tempRecordReferer = FileUtils.getCallBackByURL(aUrl, "Referer");
            showRecordAudioUI();
        } else if (action.equals(H5_TYPE.RECORDING_BACK)) {
            // Sends the upload response to the callbackId of the stored record request. If no
            // record request is pending, nothing is sent.
            if (!TextUtils.isEmpty(tempRecordUrl)) {
                js = "javascript:window.jsbridge.call('" + FileUtils.getCallBackByURL(tempRecordUrl, "callbackId") + "','" + revstr + "')";
            }
        } else if (action.equals(H5_TYPE.GO_CREATE_COEXPERIENCE)) {
            js = "javascript:window.jsbridge.call('goCreateCoexperience','" + revstr + "')";
        } else if (action.equalsIgnoreCase(H5_TYPE.LOGIN_USER_INFO)) {
            // The username becomes the login key for push messages and is saved when not empty.
            String username = FileUtils.getCallBackByURL(aUrl, "username");
            mLoginId = username;
            if (!TextUtils.isEmpty(username)) {
                getSharedPreferences("MiPushClient", Context.MODE_PRIVATE).edit().putString("loginId", mLoginId).commit();
            }
            String sessionid = FileUtils.getCallBackByURL(aUrl, "sessionid");
            String serverurl = FileUtils.getCallBackByURL(aUrl, "serverurl");
            String eid = FileUtils.getCallBackByURL(aUrl, "eid");
            String islogin = FileUtils.getCallBackByURL(aUrl, "islogin");

            //保存或清空登录信息
            if (!TextUtils.isEmpty(sessionid) && !TextUtils.isEmpty(serverurl) && !TextUtils.isEmpty(username)) {
                spfUtils.putString("username", username);
                spfUtils.putString("sessionid", sessionid);
                spfUtils.putString("serverurl", serverurl);
                spfUtils.putString("eid", eid);
            } else {
                spfUtils.putString("username", "");
                spfUtils.putString("sessionid", "");
                spfUtils.putString("serverurl", "");
                spfUtils.putString("eid", "");
                webview.clearHistory();
            }

            // A screen launched for login returns RESULT_OK as soon as the page confirms the user
            // is logged in.
            if (!TextUtils.isEmpty(islogin) && islogin.equalsIgnoreCase("true") && fromWELogin) {
                setResult(RESULT_OK);
                finish();
                return;
            }
        } else if (action.equalsIgnoreCase(H5_TYPE.OPEN_WE_TOOLS)) {
            // If the external tool named in the properties is installed, it is started with the
            // saved session details. Otherwise a fragment opens, titled with the decoded title or
            // a default string.
            mTitle = Uri.decode(FileUtils.getCallBackByURL(aUrl, "title"));
            String wePackage = CMGlobal.getInstance().readPropertiesURL("wePackage");
            String weAction = CMGlobal.getInstance().readPropertiesURL("weAction");

            if (Utils.checkApkExist(new WeakReference<>(this), wePackage)) {
                Intent intent = new Intent(weAction);
                intent.setPackage(wePackage);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Map<String, String> map = new HashMap<>();
                map.put("username", spfUtils.getString("username"));
                map.put("sessionid", spfUtils.getString("sessionid"));
                map.put("dns", spfUtils.getString("serverurl"));
                map.put("customer", spfUtils.getString("eid"));
                Bundle bundle = new Bundle();
                bundle.putSerializable("message", (Serializable) map);
                intent.putExtras(bundle);
                intent.putExtra("hasAuth", true);
                startActivity(intent);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("title", !TextUtils.isEmpty(mTitle) ? mTitle : getString(R.string.course_we));
            PushFragmentToDetails(CMWeToolsFragment.newInstance(bundle));
        } else if (action.equalsIgnoreCase(H5_TYPE.LIVE_MODIFY_AUDIO_SETTINGS)) {
            showLiveModifyDialog();
        } else if (action.equalsIgnoreCase(H5_TYPE.AGREE_PRIVACY_POLICY)) {
            // Finishes first-run setup. 5 seconds later it registers the alias and tags collected
            // before agreement with JPush, or stops push if the build turns it off.
            initAfterGetPrivacyPolicy();
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
            if (BuildConfig.SWITCH_J_PUSH == 1) {
                if (!TextUtils.isEmpty(alias)) {
                    JPushInterface.setAlias(getApplication(), JPUSH_SEQUENCE_ALIAS, alias);
                }
                if (!TextUtils.isEmpty(tags)) {
                    Set<String> tagset = new LinkedHashSet<String>();
                    tagset.add(tags);
                    JPushInterface.setTags(getApplication(), JPUSH_SEQUENCE_TAGS, tagset);
                }
            } else {
                JPushInterface.stopPush(CMWDWebviewShell.this);
            }

                }
            }, 5000);
        } else if (action.equals(H5_TYPE.ALL_PUSH_MESSAGE)) {
            if (BuildConfig.SWITCH_J_PUSH == 1) {
                // Updates and saves the login name, then replies with that user's stored messages
                // as a JSON array.
                mLoginId = FileUtils.getCallBackByURL(aUrl, "loginname");

                if (!TextUtils.isEmpty(mLoginId)) {
                    getSharedPreferences("MiPushClient", Context.MODE_PRIVATE).edit().putString("loginId", mLoginId).commit();
                }

                js = "javascript:window.jsbridge.call('" + FileUtils.getCallBackByURL(aUrl, "callbackId") + "','" + getMessageData() + "')";
            } else {
                JPushInterface.stopPush(this);
            }
        } else if (action.equals(H5_TYPE.READ_PUSH_MESSAGE)) {
            if (BuildConfig.SWITCH_J_PUSH == 1) {
                mLoginId = FileUtils.getCallBackByURL(aUrl, "loginname");

                String cmdId = FileUtils.getCallBackByURL(aUrl, "id");
                String callStr = FileUtils.getCallBackByURL(aUrl, "callbackId");

                // Marks the message as read, saves it, and removes its notification. The page gets
                // true even when the message was not found.
                MessageItem item = MessageItem.query(cmdId, mLoginId);
                if (item != null){
                    item.isRead = 1;
                    item.update();
                    cleanMsgNotify(item.notifyId);
                }
                js = "javascript:window.jsbridge.call('" + callStr + "','true')";
            } else {
                JPushInterface.stopPush(this);
            }
        }else if (action.equals(H5_TYPE.CLEAR_PUSH_MESSAGE)) {
            if (BuildConfig.SWITCH_J_PUSH == 1) {
                mLoginId = FileUtils.getCallBackByURL(aUrl, "loginname");

                String callStr = FileUtils.getCallBackByURL(aUrl, "callbackId");
                // Deletes every stored message for the login name, then replies true.
                List<MessageItem> msgList = MessageItem.getAllMessage(mLoginId);

                for (MessageItem item : msgList){
                    item.delete();
                }
                js = "javascript:window.jsbridge.call('" + callStr + "','true')";
            } else {
                JPushInterface.stopPush(this);
            }
        }else if (action.equals(H5_TYPE.DELETE_PUSH_MESSAGE)) {
            if (BuildConfig.SWITCH_J_PUSH == 1) {
                String url = Uri.decode(aUrl);
                String json = url.substring(url.indexOf(action) + action.length() + 1);
                try {
                    JSONObject obj = new JSONObject(json);
                    mLoginId = obj.getString("loginname");
                    JSONArray ids = obj.getJSONArray("ids");
                    for (int i = 0; i < ids.length(); i++) {
                        MessageItem item = MessageItem.query(String.valueOf(ids.get(i)), mLoginId);
                        if (item != null) {
                            item.delete();
                        }
                    }
                    String callStr = FileUtils.getCallBackByURL(url, "callbackId");
                    js = "javascript:window.jsbridge.call('" + callStr + "','true')";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                JPushInterface.stopPush(this);
            }
        } else if (action.equals(H5_TYPE.ADD_DOWNLOAD_DATA)) {
            // The course-download branches run only while isCourseDownload is true; otherwise they
            // return without a reply. This one loads the user's data, appends the course, and
            // replies true when DownloadUtils' isIsNotExistsCourse returns true.
            if (isCourseDownload) {
                try {
                    String json = aUrl.substring(aUrl.indexOf(action) + action.length() + 1);
                    JSONObject obj = new JSONObject(json);
                    JSONObject course = obj.getJSONObject("course");
                    String sid = obj.getString("sid");
                    String loginname = obj.getString("loginname");
                    DownloadUtils.getInstance().loadData(sid,loginname);
                    DownloadUtils.getInstance().append(course, sid, loginname);
                    if (DownloadUtils.getInstance().isIsNotExistsCourse())
                        js = "javascript:window.jsbridge.call('" + obj.getString("callbackId") + "','true')";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }else if (action.equals(H5_TYPE.ALL_COURSE_DATA)) {
            if (isCourseDownload) {
                // Storing the URL turns on progress pushes from dataChangeListener. The reply is
                // the course list, and DownloadUtils is then asked to post download data.
                tempAllDownloadUrl = aUrl;

                try {
                    String json = aUrl.substring(aUrl.indexOf(action) + action.length() + 1);
                    JSONObject obj = new JSONObject(json);
                    String loginname = obj.getString("loginname");
                    String sid = obj.getString("sid");
                    DownloadUtils.getInstance().loadData(sid,loginname);
                    String callStr = FileUtils.getCallBackByURL(aUrl, "callbackId");
                    js = "javascript:window.jsbridge.call('" + callStr + "','" + getCourseData() + "')";

                    DownloadUtils.getInstance().noticePostDownloadData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        } else if (action.equals(H5_TYPE.OPEN_COURSE_DATA)) {
            if (isCourseDownload) {
                try {
                    String json = aUrl.substring(aUrl.indexOf(action) + action.length() + 1);
                    JSONObject obj = new JSONObject(json);
                    String setid = obj.getString("setid");

                    String callStr = FileUtils.getCallBackByURL(aUrl, "callbackId");
                    js = "javascript:window.jsbridge.call('" + callStr + "','" + getCoursewareData(setid) + "')";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        } else if (action.equals(H5_TYPE.DOWNLOAD_CURRENT_COURSE_BACK)) {
            if (isCourseDownload) {
                // Forwards the course JSON built by dataChangeListener to the page's
                // updateDownProgress handler.
                js = "javascript:window.jsbridge.call('updateDownProgress','" + revstr + "')";
            } else {
                return;
            }
        } else if (action.equals(H5_TYPE.DELETE_COURSE_DATA)) {
            if (isCourseDownload) {
                try {
                    String json = aUrl.substring(aUrl.indexOf(action) + action.length() + 1);
                    JSONObject obj = new JSONObject(json);
                    String loginname = obj.getString("loginname");
                    JSONArray idlist = obj.getJSONArray("setids");

                    // Deletes each course id in setids, then replies with the updated course list.
                    for (int i = 0; i < idlist.length(); i++) {
                        DownloadUtils.getInstance().deleteCourseById(idlist.get(i).toString(), loginname);
                    }

                    js = "javascript:window.jsbridge.call('" + obj.getString("callbackId") + "','" + getCourseData() + "')";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        } else if (action.equals(H5_TYPE.PAUSE_COURSE_DATA)) {
            if (isCourseDownload) {
                try {
                    String json = aUrl.substring(aUrl.indexOf(action) + action.length() + 1);
                    JSONObject obj = new JSONObject(json);
                    String loginname = obj.getString("loginname");
                    String setid = obj.getString("setid");
                    // Pause and continue reply with the changed course as JSON, or "{}" when no
                    // course matched.
                    CourseItem item = DownloadUtils.getInstance().pauseCourseById(setid,loginname);
                    js = "javascript:window.jsbridge.call('" + obj.getString("callbackId") + "','" + getDownloadCourseData(item) + "')";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }

        } else if (action.equals(H5_TYPE.CONTINUE_COURSE_DATA)) {
            if (isCourseDownload) {
                try {
                    String json = aUrl.substring(aUrl.indexOf(action) + action.length() + 1);
                    JSONObject obj = new JSONObject(json);
                    String loginname = obj.getString("loginname");
                    String setid = obj.getString("setid");

                    CourseItem item = DownloadUtils.getInstance().continueCourseById(setid, loginname);
                    js = "javascript:window.jsbridge.call('" + obj.getString("callbackId") + "','" + getDownloadCourseData(item) + "')";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }

        } else if (action.equals(H5_TYPE.OPEN_COURSEWARE)) {
            if (isCourseDownload) {
                try {
                    String json = aUrl.substring(aUrl.indexOf(action) + action.length() + 1);
                    JSONObject obj = new JSONObject(json);
                    String loginname = obj.getString("loginname");
                    CoursewareItem item = CoursewareItem.query(obj.getString("id"), loginname);


                    String playUrl = null;
                    // Only a courseware with status 0 and a stored path can be opened. A .zip is
                    // prepared by initCourseware and saved before it is served.
                    if (item != null && item.status == 0 && !TextUtils.isEmpty(item.path)) {
                        if (item.path.endsWith(".zip") || item.path.endsWith(".ZIP")) {
                            DownloadUtils.getInstance().initCourseware(item);
                            item.update();
                        }
                        String path = item.path.substring(0, item.path.lastIndexOf('/'));
                        playUrl = proxyUrlOther(Uri.fromFile(new File(item.path)).toString(), path);

                        String callStr = FileUtils.getCallBackByURL(aUrl, "callbackId");
                        js = "javascript:window.jsbridge.call('" + callStr + "','" + playUrl + "')";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        } else if (action.equals(H5_TYPE.SCREEN_RECORD_STATUS)) {
            screenCallback = FileUtils.getCallBackByURL(aUrl, "callbackId");

            // Replies with code 0 and status 0 each time, and keeps the callbackId in
            // screenCallback.
            String callback = "{\"code\":\"0\", \"status\":\"0\" }";
            js = "javascript:window.jsbridge.call('" + screenCallback + "','" + callback + "')";
        } else if (action.equals(H5_TYPE.LIMIT_SCREEN_REPORT)) {
            screenReportFlag = FileUtils.getCallBackByURL(aUrl, "state");

            // Turning reporting on also requests permission 5 through mPermissionGrant, whose
            // denial handler exits the app.
            if ("1".equalsIgnoreCase(screenReportFlag)) {
                PermissionUtils.requestPermission(this, 5, mPermissionGrant);
            }
        } else if (action.equalsIgnoreCase(H5_TYPE.DOWNLOADFILE)) {
            //URL
            tempFaceAuthorization = FileUtils.getCallBackByURL(aUrl, "url");

            // Passes the url parameter to whichever app handles ACTION_VIEW for it. Nothing is
            // sent back to the page.
            if (!TextUtils.isEmpty(tempFaceAuthorization)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(tempFaceAuthorization));
                startActivity(intent);
            }
        } else if (action.equals(H5_TYPE.FACE_RECOGNIZE)) {
            // Runs only when face support is on and privacy was agreed. The receiver lets a
            // broadcast result also reach faceCallback.
            if (CMMPlayer.isFace()) {
                if (SharedPreferenceUtils.newInstance(new WeakReference<>(this)).getBoolean("privacy_agreement")) {
                    registerFaceReceiver(true);

                    tempFaceUrl = aUrl;
                    tempFaceAuthorization = FileUtils.getCallBackByURL(aUrl, "Authorization");
                    tempFaceReferer = FileUtils.getCallBackByURL(aUrl, "Referer");
                    tempFaceFlag = FileUtils.getCallBackByURL(aUrl, "flag");
                    tempFaceState = FileUtils.getCallBackByURL(aUrl, "state");

                    Intent intent = new Intent(this, CMFaceLicenseExpUI.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("faceAuthorization",tempFaceAuthorization);
                    bundle.putString("faceReferer",tempFaceReferer);
                    bundle.putString("faceState",tempFaceState);

                    int faceRequestCode = 0;
                    // State "0" or "100" means capture and state "1" means monitoring. Any other
                    // state leaves the request code 0, and no screen is started.
                    if ("0".equalsIgnoreCase(tempFaceState) || "100".equalsIgnoreCase(tempFaceState)) {
                        faceRequestCode = REQUEST_CODE_FACE_GATHER;
                        bundle.putInt("faceType", 0);

                    } else if ("1".equalsIgnoreCase(tempFaceState)) {
                        faceRequestCode = REQUEST_CODE_FACE_MONITOR;
                        bundle.putInt("faceType", 1);
                    }

                    // State "0" first shows a notice dialog. Its OK button starts capture with the
                    // values passed as intent extras.
                    if ("0".equalsIgnoreCase(tempFaceState)) {
                        DialogUtils.createAlertDialog(this)
                                .setMessage(getString(R.string.dialog_face_not))
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent1 = new Intent(CMWDWebviewShell.this, CMFaceLicenseExpUI.class);
                                        intent1.putExtra("faceType", 0);
                                        intent1.putExtra("faceAuthorization", tempFaceAuthorization);
                                        intent1.putExtra("faceReferer",tempFaceReferer);
                                        intent1.putExtra("faceState",tempFaceState);
                                        startActivityForResult(intent1, REQUEST_CODE_FACE_GATHER);
                                    }
                                })
                                .create()
                                .show();
                    } else {

                    if (faceRequestCode != 0) {
                        intent.putExtras(bundle);
                        setmFragListener(this);
                        startActivityForResult(intent, faceRequestCode);
                    }
                }
            }
            }
        } else if (action.equals(H5_TYPE.CHANGE_ENTERPRISE)) {
            if (BuildConfig.SWITCH_CHANGE_ENTERPRISE == 1) {
                String domain = FileUtils.getCallBackByURL(aUrl, "domain");
                String path = FileUtils.getCallBackByURL(aUrl, "path");
                String suffix = FileUtils.getCallBackByURL(aUrl, "suffix");
                String callback = FileUtils.getCallBackByURL(aUrl, "callbackId");

                onChangeEnterprise(domain,path,suffix,callback);
            }
        } else if (action.equals(H5_TYPE.SAVE_PHOTO)) {
            try {
                shareDownloadCallbackId = FileUtils.getCallBackByURL(aUrl, "callbackId");
                // Decodes the image address from the data parameter. An empty value, or any
                // exception, sends false to the page at once.
                String data = URLDecoder.decode(FileUtils.getCallBackByURL(aUrl, "data"), "utf-8");
                if (!TextUtils.isEmpty(data)) {
                    downloadImage(Uri.parse(data));
                } else {
                    saveImageCallback(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                saveImageCallback(false);
            }
        } else if (action.equals(H5_TYPE.SHARE)) {
            if (BuildConfig.SWITCH_WX_SHARE == 1) {
                final String scene_session = "session";
                final String scene_timeline = "timeline";

                try {
                    String imgBase64 = URLDecoder.decode(FileUtils.getCallBackByURL(aUrl, "data"), "utf-8");
                    if (!TextUtils.isEmpty(imgBase64)) {
                        shareCallbackId = FileUtils.getCallBackByURL(aUrl, "callbackId");
                        String scene = FileUtils.getCallBackByURL(aUrl, "scene");

                        // Only the scenes "session" and "timeline" are shared. Any other scene, an
                        // empty image, or an exception sends false. A successful share is answered
                        // in onResume.
                        if (!TextUtils.isEmpty(scene) && (scene.equals(scene_session) || scene.equals(scene_timeline)))
                            WxShareUtils.shareImage(getBaseContext(), "YOUR_WX_APP_ID", scene.equals(scene_session), imgBase64);
                        else
                            shareCallback(false);
                    } else {
                        shareCallback(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    shareCallback(false);
                }
            }
        }

        // One reply per call, evaluated on the UI thread that handles WebView callbacks.
        if (!TextUtils.isEmpty(js)) {
            webview.evaluateJavascript(js,null);
        }
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(this, 0, false);
    }

    /**
     * Sequence numbers passed to the JPush alias and tag calls.
     */
    private static final int JPUSH_SEQUENCE_ALIAS = 100000001;

    private static final int JPUSH_SEQUENCE_TAGS = 100000002;

    /**
     * 相机拍照
     */
    private void takePicture(){
        // Opens the photo-picker fragment. The selected photos come back in onFragmentResult under
        // REQUEST_CODE_IMAGES.
        startDialogFragmentForResult(PhotoPickerFragment.newInstance(true, false, 4, 1), REQUEST_CODE_IMAGES, this);
    }

    /**
     * 选择视频
     */
    private void takeVideo(){
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream. The
        // chosen URI comes back under REQUEST_CODE_VIDEO.
        Intent intentVideo = new Intent(Intent.ACTION_GET_CONTENT);
        intentVideo.addCategory(Intent.CATEGORY_OPENABLE);//必须
        intentVideo.setType("video/*");
        startActivityForResult(intentVideo, REQUEST_CODE_VIDEO);
    }

    /**
     * clear mFilePathCallback
     */
    public void clearChooser(){
        // Sending null tells the WebView the chooser was cancelled, which lets a new chooser open.
        // Both fields are then cleared, so no second value is sent.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        if (mFilePathCallbacks != null) {
            mFilePathCallbacks.onReceiveValue(null);
        }
        mFilePathCallback = null;
        mFilePathCallbacks = null;
    }

    /**
     * 选择图片 视频
     */
    private void showSelectDialog(){
        List<String> data = new ArrayList<>();
        data.add(getString(R.string.pic));
        data.add(getString(R.string.type_video));

        // Position 0 opens the photo picker and position 1 the video picker. Cancelling or any
        // other position cancels the chooser.
        if (selectDialog == null) {
            selectDialog = new SelectDialog(this, R.style.transparentFrameWindowStyle,
                    new SelectDialog.SelectDialogListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case 0:
                                    takePicture();
                                    break;
                                case 1:
                                    takeVideo();
                                    break;
                                default:
                                    clearChooser();
                                    break;
                            }
                        }
                    }, new SelectDialog.SelectDialogCancelListener() {

                @Override
                public void onCancelClick(View view) {
                  clearChooser();
                }

            }, data);
        }

        selectDialog.show();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent intent){

        // A null intent first cancels any waiting chooser. The branches below then return early
        // for the picker codes.
        if (intent==null) {
            clearChooser();
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SCAN) {
                // 获得扫描结果
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String result = bundle.getString("scan_feedback_result");
                    loadH5JS(H5_TYPE.SCAN_CALLBACK, tempScanUrl, result);
                }
            } else if (requestCode == REQUEST_CODE_IMAGES) {
                //选图片
                if (intent==null) {
                    return;
                }
                // The single-file callback gets the first photo, and the multi-file callback gets
                // every selected photo as a file URI.
                List<Photo> selectedPhotos = intent.getParcelableArrayListExtra("SELECTED_PHOTOS");
                if (selectedPhotos!=null && selectedPhotos.size()>0 ) {

                    if (mFilePathCallback!=null){
                        Uri uri = Uri.fromFile(new File(selectedPhotos.get(0).getPath()));
                        mFilePathCallback.onReceiveValue(uri);
                    }

                    if (mFilePathCallbacks!= null) {
                        Uri[] uris = new Uri[selectedPhotos.size()];
                        for (int i = 0; i < selectedPhotos.size(); i++) {
                            uris[i] = Uri.fromFile(new File(selectedPhotos.get(i).getPath()));
                            }

                        mFilePathCallbacks.onReceiveValue(uris);
                    }
                }
            } else if (requestCode == REQUEST_CODE_VIDEO){
                //选视频
                if (intent==null) {
                    return;
                }
                Uri videoUrl = intent.getData();
                if (mFilePathCallback!=null) {
                    mFilePathCallback.onReceiveValue(videoUrl);
                }
                if (mFilePathCallbacks!= null) {
                    mFilePathCallbacks.onReceiveValue(new Uri[]{videoUrl});
                }
            } else if (requestCode == REQUEST_CODE_FACE_GATHER) {
                //采集
                faceCallback();
            } else if (requestCode == REQUEST_CODE_FACE_MONITOR) {
                //监控
                    faceCallback();
            }
        }

        // 注意操作完uri 一定要还原它
        webview.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFilePathCallback=null;
                mFilePathCallbacks=null;
            }
        }, 300);
    }

    public void doActionForPushMsg(String title, String msg, final String cmdType, final String cmdKeys, String backId, boolean isClicked, String id, boolean isActivity, int notifyId) {

        // Saves the message for the current login, and for a clicked notification passes it to the
        // page. An empty message is ignored.
        if (TextUtils.isEmpty(msg))
            return;

        if (TextUtils.isEmpty(mLoginId))
            mLoginId = getSharedPreferences("MiPushClient", Context.MODE_PRIVATE).getString("loginId", "");
        // The message is stored only when a login name is known, from the page or from the saved
        // preference.
        if (!TextUtils.isEmpty(mLoginId))
            MessageItem.getOrCreateFromDB(id, msg, cmdType, cmdKeys, Utils.getSystemTime(), 0,backId, mLoginId, title, notifyId);

        if (isClicked)
        {
            // JSONObject.quote makes each value a JSON string, and escapeJs then makes the whole
            // JSON fit inside the single-quoted script argument.
            final String params = escapeJs("{\"title\":" + JSONObject.quote(title) + ",\"content\":" + JSONObject.quote(msg) + ",\"cmdType\":" + JSONObject.quote(cmdType) +
                                     ",\"cmdKey\":" + JSONObject.quote(cmdKeys) + ",\"actionUrl\":" + JSONObject.quote(backId) + ",\"isForeground\":false}");
            // For a message that launched the activity, the call waits 5 seconds so the page has
            // time to load. Otherwise the call is made at once.
            if (!isActivity) {

                final String js = "javascript:window.jsbridge.call('doActionForPushMsg','" + params.trim() + "')";
                webview.evaluateJavascript(js, null);
            }else {
                webview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String js = "javascript:window.jsbridge.call('doActionForPushMsg','" + params.trim() + "')";
                        webview.evaluateJavascript(js, null);
                    }
                }, 5000);
            }

            //回调H5后直接消除红点
            MessageItem item = MessageItem.query(id, mLoginId);
            if (item != null){
                item.isRead = 1;
                item.update();
            }
        }
    }


    /** 外来文字放入页面脚本的单引号字符串前转义 */
    private static String escapeJs(String text) {
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled. For example, a'b\c becomes a\'b\\c.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Unbinds and stops the update service and drops both download references. Any exception is
     * printed and ignored.
     */
    private void stopDownloadService()
    {
        try{
        if (cmDownload != null) {
            cmDownload.unBindService();
        }
        cmDownload = null;
        mDownloader = null;
        stopService(new Intent(this, CMDownloadService.class));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startDownload(String url)
    {
        // If the downloader for this URL is already complete, onSuccess is called with the saved
        // file name plus suffix in the update folder, which skips a new download.
        if (mDownloader == null) {
            mDownloader = cmDownload.getDownload(url,null);
        }

        if (mDownloader.status == Downloader.STATE_COMPLETE) {
            onDownloadListener.onSuccess(mDownloader.id, new File(FileUtils.getAppUpdateDir(), mDownloader.filename + "." + mDownloader.suffix).getPath());
        } else {
            cmDownload.startDownload(url);
        }
    }

    /**
     * Sets the empty page's text and icon for the given type. Only the Web type is clickable, and
     * tapping it reloads the page. The layout is returned so the caller can show it.
     */
    protected LinearLayout getEmptyLayout(BaseFragment.EmptyType type) {
        if (emptyLayout != null) {
            emptyLayout.setClickable(false);
            switch (type) {
                case Web:
                    emptyText.setText(R.string.web_interd);
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.but_webrefresh_fg, 0, 0);
                    emptyLayout.setClickable(true);
                    emptyLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emptyRefresh();
                        }
                    });
                    break;
                case Empty:
                        emptyText.setText(R.string.empty_content);
                        emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.empty_neirong, 0, 0);
                    break;
                case Network:
                    emptyText.setText(R.string.justempty_network);
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.empty_wangluo, 0, 0);
                    break;
                default:
                    break;
            }
        }
        return emptyLayout;
    }

    private void inspectPermission() {
        cmDownload.bindService();

        FileUtils.initCacheDirectory(this);
    }

    /**
     * Code 2 binds the download service and creates the cache folders. Code 3 starts audio
     * recording. Denial of any request handled here exits the app.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 2:
                    cmDownload.bindService();
                    FileUtils.initCacheDirectory(CMWDWebviewShell.this);
                    break;
                case 3:
                    //开始录音
                    mAttachHandler.sendEmptyMessage(MSG_START);
                    break;
            }
        }

        @Override
        public void onPermissionDenied() {
            CMGlobal.getInstance().Exit(CMWDWebviewShell.this);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // showLiveDialog moves from 1 to 4 as the live-permission chain goes from storage to
            // camera, record and audio. Each step's result goes to that step's handler. After the
            // chain, a pending save-photo request is answered false. Otherwise mPermissionGrant
            // handles the result.
            if (showLiveDialog == 1) {
                PermissionUtils.requestPermissionsResult(CMWDWebviewShell.this, requestCode, permissions, grantResults, sdGrant);
            } else if (showLiveDialog == 2) {
                PermissionUtils.requestPermissionsResult(CMWDWebviewShell.this, requestCode, permissions, grantResults, cameraGrant);
            } else if (showLiveDialog == 3) {
                PermissionUtils.requestPermissionsResult(CMWDWebviewShell.this, requestCode, permissions, grantResults, recordGrant);
            } else if (showLiveDialog == 4) {
                PermissionUtils.requestPermissionsResult(CMWDWebviewShell.this, requestCode, permissions, grantResults, audioGrant);
            } else {
                if (!TextUtils.isEmpty(shareDownloadCallbackId)) {
                    saveImageCallback(false);
                } else {
                    PermissionUtils.requestPermissionsResult(CMWDWebviewShell.this, requestCode, permissions, grantResults, mPermissionGrant);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // Back goes through the page history first. Only at the first page does it begin the
        // double-press exit.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {

            exitAgain();

        }
    }

    /**
     * The first press shows a hint and opens a 2-second window. A second press within that window
     * finishes the activity.
     */
    private void exitAgain(){
        if (isExit == false)
        {
            isExit = true;
            Toast.makeText(this, getString(R.string.backpressagain), Toast.LENGTH_SHORT).show();

            Timer timer = new Timer();

            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    isExit = false;
                }
            } ;

            timer.schedule(task, 2000);
        }
        else
        {
            finish();
        }
    }

    private Dialog mAttachDialog;//录音
    private int mAttachCurrentPosition = 0;//录音时间
    private MediaRecorder mAttachMediaRecorder;//录音
    private String mAttachFileName;//录音
    /**
     * Longest recording in timer ticks, which are 1 second each, so 600 means 10 minutes.
     */
    private static final int ATTACH_MAX_TIME = 600;//录音

    /**
     * Message codes handled by mAttachHandlerCallback: update the time display, start, stop and
     * discard, and finish and upload.
     */
    private static final int MSG_UPDATE = 100;//录音
    private static final int MSG_START = 101;//录音
    private static final int MSG_STOP = 102;//录音
    private static final int MSG_FINISHED = 103;//录音
    private Timer mTimer;//录音
    private TimerTask mTimerTask;//录音
    private AttachLayout mAttachLayout;//录音
    private ImageView mAttachLeftRecord;//录音
    private ImageView mAttachLeftCancel;//录音
    private ImageView mAttachRightRecord;//录音
    private ImageView mAttachRightCancel;//录音
    private TextView mAttachTime;//录音

    private TextView mAttachDialogStart;//录音
    private TextView mAttachDialogFinish;//录音
    private TextView mAttachDialogTime;//录音
    private String mFilePath;//录音

    /**
     * showAttachDialog has to run first, because it creates the dialog's time view that is reset
     * here.
     */
    private void showRecordAudioUI(){
        showAttachDialog();
        mAttachTime.setText(R.string.audio_float_time);
        mAttachDialogTime.setText(R.string.audio_float_time);
    }

    /**
     * The floating bar starts hidden. Its touch callback swaps which side shows the record button
     * and which shows the cancel button.
     */
    private void initAttach() {
        mFlag = 0;
        mAttachLayout = findViewById(R.id.audio_float_layout);
        mAttachLayout.setVisibility(View.GONE);
        mAttachLeftRecord = findViewById(R.id.audio_float_left_record);
        mAttachLeftCancel = findViewById(R.id.audio_float_left_cancel);
        mAttachRightRecord = findViewById(R.id.audio_float_right_record);
        mAttachRightCancel = findViewById(R.id.audio_float_right_cancel);
        mAttachTime = findViewById(R.id.audio_float_time);
        mAttachLayout.setOnTouchListener(mAttachOnTouchListener);
        mAttachLeftRecord.setOnClickListener(mAttachOnClickListener);
        mAttachLeftCancel.setOnClickListener(mAttachOnClickListener);
        mAttachRightRecord.setOnClickListener(mAttachOnClickListener);
        mAttachRightCancel.setOnClickListener(mAttachOnClickListener);
        mAttachLayout.setCallback(new AttachLayout.Callback(){

            @Override
            public void touch(boolean touch) {
                if (touch) {
                    mAttachLeftRecord.setVisibility(View.VISIBLE);
                    mAttachLeftCancel.setVisibility(View.GONE);
                    mAttachRightRecord.setVisibility(View.GONE);
                    mAttachRightCancel.setVisibility(View.VISIBLE);
                }else {
                    mAttachLeftRecord.setVisibility(View.GONE);
                    mAttachLeftCancel.setVisibility(View.VISIBLE);
                    mAttachRightRecord.setVisibility(View.VISIBLE);
                    mAttachRightCancel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * After confirmation, mFlag is set to 1 before the dialog is dismissed, so the dismiss
     * listener does not bring the bar back. The recording is stopped without upload, and the
     * chooser is cancelled.
     */
    private void cancelAttach(){
        DialogUtils.createAlertDialog(this).setMessage(R.string.dialog_audio_float)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mFlag = 1;
                        hideAttachView();
                        clearChooser();
                    }
                }).show();
    }

    /**
     * Only called after showAttachDialog has created mAttachDialog. It sends MSG_STOP, so the
     * recording is discarded, not uploaded.
     */
    private void hideAttachView(){
        mAttachLayout.setVisibility(View.GONE);
        if(mAttachDialog.isShowing()) {
            mAttachDialog.dismiss();
        }
        mAttachHandler.sendEmptyMessage(MSG_STOP);
        cancelTimer();
        mAttachCurrentPosition = 0;
        mAttachTime.setText(getString(R.string.audio_float_time));
        mAttachDialogTime.setText(getString(R.string.audio_float_time));
    }

    private HandlerCallback mAttachHandlerCallback = new HandlerCallback() {
        @Override
        public void handlerMessage(Message msg) {
            switch (msg.what){
                case MSG_START:
                    startRecorder();
                    break;
                case MSG_STOP:
                    stopRecorder(false);
                    break;
                case MSG_FINISHED:
                    stopRecorder(true);
                    break;
                case MSG_UPDATE:
                    if(mAttachCurrentPosition <= ATTACH_MAX_TIME){
                        // Turns the elapsed seconds into hh:mm:ss. 75 seconds gives 00:01:15. Past
                        // 600 seconds the user sees a hint, the page is told, and the upload
                        // finish runs 500 ms later.
                        long second = (long) ((mAttachCurrentPosition*1.0) % 60);
                        long minute = (long) ((mAttachCurrentPosition*1.0 / 60) % 60);
                        long hour = (long) ((mAttachCurrentPosition*1.0 / 60 / 60) % 24);
                        mAttachTime.setText(String.format("%02d:%02d:%02d",hour,minute,second));
                        mAttachDialogTime.setText(String.format("%02d:%02d:%02d",hour,minute,second));
                    } else {
                        toastShow(getString(R.string.dialog_attach_hint));
                        loadH5JS(H5_TYPE.GO_CREATE_COEXPERIENCE, "", "");
                        mAttachHandler.sendEmptyMessageDelayed(MSG_FINISHED,500);
                    }
                    break;
            }
        }
    };

    /**
     * Created when the activity is constructed, so it runs on the main thread. The callback is
     * kept strongly by the field above, which keeps it alive while the weak reference is used.
     */
    private AttachHandlerHolder mAttachHandler = new AttachHandlerHolder(mAttachHandlerCallback);

    public interface HandlerCallback {
        void handlerMessage(Message msg);
    }

    /**
     * Static, so pending messages hold no reference to the activity. Messages for a callback that
     * is gone are dropped.
     */
    private static class AttachHandlerHolder extends Handler {
        WeakReference<HandlerCallback> mCallback;

        AttachHandlerHolder(HandlerCallback callback) {
            mCallback = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mCallback == null || mCallback.get() == null)
                return;
            mCallback.get().handlerMessage(msg);
        }
    }

    private View.OnTouchListener mAttachOnTouchListener = new View.OnTouchListener() {
        // Tracks one gesture. Moves under 2 px still count as a tap, and the parent's bounds are
        // read at ACTION_DOWN so moves outside them are ignored.
        private float mLastRawX;
        private float mLastRawY;
        private boolean isDrag = false;
        private int mRootTopY = 0;
        private int mRootMeasuredWidth = 0;
        private int mRootMeasuredHeight = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //获取最开始的坐标
                    isDrag = false;
                    mLastRawX = rawX;
                    mLastRawY = rawY;

                    ViewGroup rootView = (ViewGroup) v.getParent();
                    if (rootView != null) {
                        int[] loc = new int[2];
                        rootView.getLocationInWindow(loc);
                        mRootMeasuredHeight = rootView.getMeasuredHeight();
                        mRootMeasuredWidth = rootView.getMeasuredWidth();
                        mRootTopY = loc[1];
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves outside the parent area measured at ACTION_DOWN are ignored and do not
                    // count toward the drag distance.
                    if(rawX < 0 || rawX > mRootMeasuredWidth || rawY < mRootTopY || rawY > mRootMeasuredHeight + mRootTopY) {
                        return false;
                    }

                    //获取移动中坐标间差距
                    float dx = rawX - mLastRawX;
                    float dy = rawY - mLastRawY;
                    if (!isDrag) {
                        // The drag test runs until the first step of 2 px or more. After that the
                        // gesture stays a drag until the finger lifts.
                        double length = Math.sqrt(dx * dx + dy * dy);
                        if (length < 2) {
                            isDrag = false;
                        } else {
                            isDrag = true;
                        }
                    }
                    //将移动中变量更新
                    mLastRawX = rawX;
                    mLastRawY = rawY;
                    break;
                case MotionEvent.ACTION_UP:
                    // A lift without drag acts as a tap on the bar, which opens the record dialog
                    // again.
                    if (!isDrag) {
                        mAttachOnClickListener.onClick(v);
                    }
                    break;
                default:
                    break;
            }
            // Returns false, so the bar's own touch handling still sees every event.
            return false;
        }
    };

    private View.OnClickListener mAttachOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            SharedPreferences sp = null;
            switch (v.getId()){
                case R.id.hide:
                    // Hiding dismisses the dialog and shows the floating bar. mFlag is 0 here, so
                    // the dismiss listener keeps the bar visible too.
                    mAttachDialog.dismiss();
                    mAttachLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.start:
                    sp = getSharedPreferences("PermissionUtils", Context.MODE_PRIVATE);
                    if (sp != null) {
                        // The first tap stores 3 under CODE_RECORD_AUDIO and asks for permission
                        // 3, whose grant starts recording. Later taps see 3 and start at once.
                        int recordAudio = sp.getInt("CODE_RECORD_AUDIO", -999);

                        if (recordAudio == 3) {
                            mAttachHandler.sendEmptyMessage(MSG_START);
                            return;
                            }

                            sp.edit().putInt("CODE_RECORD_AUDIO", 3).commit();
                        }

                    PermissionUtils.requestPermission(CMWDWebviewShell.this, 3, mPermissionGrant);
                    break;
                case R.id.audio_float_time:
                case R.id.audio_float_layout:
                    showAttachDialog();
                    break;
                case R.id.audio_float_left_cancel: //cancel
                case R.id.audio_float_right_cancel: //cancel
                case R.id.cancel:
                    cancelAttach();
                    break;
                // The record buttons on the floating bar only notify the page. Recording itself is
                // not changed.
                case R.id.audio_float_left_record:
                case R.id.audio_float_right_record:
                    loadH5JS(H5_TYPE.GO_CREATE_COEXPERIENCE, "", "");
                    break;
                // Notifies the page, then stops and uploads 500 ms later.
                case R.id.finish:
                    loadH5JS(H5_TYPE.GO_CREATE_COEXPERIENCE, "", "");
                    mAttachHandler.sendEmptyMessageDelayed(MSG_FINISHED,500);
                    break;
            }
        }
    };

    /**
     * Builds the dialog once and reuses it. Each call resets mFlag to 0 and hides the floating bar
     * while the dialog is shown at the bottom at full width.
     */
    private void showAttachDialog(){
        mFlag = 0;
        if(mAttachDialog == null) {
            View layout =  LayoutInflater.from(this).inflate(R.layout.dialog_attach,null);
            layout.findViewById(R.id.hide).setOnClickListener(mAttachOnClickListener);
            layout.findViewById(R.id.cancel).setOnClickListener(mAttachOnClickListener);
            mAttachDialogStart = layout.findViewById(R.id.start);
            mAttachDialogStart.setOnClickListener(mAttachOnClickListener);
            mAttachDialogFinish = layout.findViewById(R.id.finish);
            mAttachDialogFinish.setOnClickListener(mAttachOnClickListener);
            mAttachDialogTime = layout.findViewById(R.id.time);
            mAttachDialog = new Dialog(this, R.style.FullHeightDialog);
            mAttachDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // After a plain dismissal the floating bar comes back, so recording can
                    // continue in the background. After cancel or finish it stays hidden.
                    if (mFlag == 0) {
                        mAttachLayout.setVisibility(View.VISIBLE);
                    } else {
                        mFlag = 1;
                    }
                }
            });
            mAttachDialog.setCanceledOnTouchOutside(true);
            mAttachDialog.setContentView(layout);

            Window w = mAttachDialog.getWindow();
            if(w != null) {
                w.setBackgroundDrawableResource(R.color.common_bg_transparent);
                w.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                w.setAttributes(lp);
            }
        }

        if(mAttachDialog.isShowing()) {
            mAttachDialog.dismiss();
        }
        mAttachLayout.setVisibility(View.GONE);
        mAttachDialog.show();
    }

    /**
     * Cancels the task and the timer and clears both, so calling it twice does no harm.
     */
    private void cancelTimer(){
        if(mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void startRecorder(){
        try {
            mAttachDialogStart.setVisibility(View.GONE);
            mAttachDialogFinish.setVisibility(View.VISIBLE);
            FileUtils.initCacheDirectory(this);
            // Each recording gets a new file named by the current time in milliseconds, in the
            // record folder. FileUtils.deleteRecordCacheFiles removes them in onDestroy.
            mAttachFileName = "attach_" + System.currentTimeMillis() + ".mp3";
            mFilePath = FileUtils.getRecordDir();

            mAttachMediaRecorder = new MediaRecorder();
            mAttachMediaRecorder.reset();
            mAttachMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mAttachMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mAttachMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mAttachMediaRecorder.setOutputFile(mFilePath + File.separator + mAttachFileName); //保存文件路径

            //修改录音音质问题
            mAttachMediaRecorder.setAudioChannels(1);
            mAttachMediaRecorder.setAudioSamplingRate(44100);
            mAttachMediaRecorder.setAudioEncodingBitRate(192000);

            mAttachMediaRecorder.prepare();
            mAttachMediaRecorder.start();

            mAttachCurrentPosition = 0;
            // The first tick comes after 1 second and then once a second. The timer thread only
            // counts and posts MSG_UPDATE, and the handler updates the views on the main thread.
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mAttachCurrentPosition ++;
                    mAttachHandler.sendEmptyMessage(MSG_UPDATE);
                }
            };
            mTimer.schedule(mTimerTask, 1000, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRecorder(boolean upload){
        try {
            mAttachDialogStart.setVisibility(View.VISIBLE);
            mAttachDialogFinish.setVisibility(View.GONE);
            cancelTimer();

            mAttachMediaRecorder.stop();
            mAttachMediaRecorder.reset();
            mAttachMediaRecorder.release();
            mAttachMediaRecorder = null;

            // Uploads only when asked to and when the file exists. The wait cover stays up until
            // UploadTask finishes.
            if (!TextUtils.isEmpty(mFilePath) && !TextUtils.isEmpty(mAttachFileName) && upload) {
                String path = mFilePath + File.separator + mAttachFileName;
                File file = new File(path);
                if(file.exists()){
                    startWait();
                    uploadAudioFileForServer();
                }
            }

            mAttachLayout.setVisibility(View.GONE);
            // Set before the dismiss, so the dismiss listener leaves the floating bar hidden.
            mFlag = 1;
            if(mAttachDialog.isShowing()) {
                mAttachDialog.dismiss();
            }
            cancelTimer();
            mAttachCurrentPosition = 0;
            mAttachTime.setText(getString(R.string.audio_float_time));
            mAttachDialogTime.setText(getString(R.string.audio_float_time));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes a new enterprise address in the background. Only an HTTP 200 from that address makes
     * the app switch to it.
     */
    private class ChangeEnterpriseTask extends AsyncTask<String, Void, String> {
        String mDoMain;
        String mPath;
        String mCallback;

        public ChangeEnterpriseTask(String doMain, String path, String callback) {
            mCallback = callback;
            mDoMain = doMain;
            mPath = path;
        }

        @Override
        protected  void onPostExecute(String result) {
            super.onPostExecute(result);
            cancelWait();

            // A failed probe gives its result, "false" or null, to the page's callback. A
            // successful one saves the domain and path, loads the new portal, and clears history
            // again after 1 second so the old site cannot be reached with Back.
            if (TextUtils.isEmpty(result) || !result.contains("true")) {
                String js = "javascript:window.jsbridge.call('" + mCallback + "','" + result + "')";
                webview.evaluateJavascript(js,null);
            } else {
                SharedPreferences spf = getSharedPreferences("ChangeEnterprise", MODE_PRIVATE);
                SharedPreferences.Editor editor = spf.edit();
                editor.putString("domain",mDoMain);
                editor.putString("path",mPath);
                editor.commit();

                CMGlobal.mGlobalDoMain = mDoMain;
                CMGlobal.mGlobalPath = mPath;

                loadUrl(CMGlobal.mGlobalDoMain+ CMGlobal.mGlobalPath);
                webview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webview.clearHistory();
                    }
                }, 1000);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                return onChangeEnterpriseRequest(strings[0]);

            } catch (Exception e) {

            }

            return null;
        }
    }

    private void onChangeEnterprise(String domain, String path, String suffix, String callBack) {
        ChangeEnterpriseTask task = new ChangeEnterpriseTask(domain,path,callBack);
        // The probe URL is the domain followed by the suffix from the request.
        task.execute(domain+suffix);

    }

    /**
     * Sends a GET with 60-second timeouts. It returns "true" only for HTTP 200, and "false" for
     * any other status or any exception.
     */
    public static String onChangeEnterpriseRequest(String baseUrl) {
        String response = "false";
        try {
            URL url = new URL(baseUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {

                response = "true";

            } else {
                conn.disconnect();
            }

        } catch (Exception e) {
            Log.e(TAG, "onChangeEnterpriseRequest() Exception：" + e.toString());
        }
        return response;
    }

    /**
     * Sends the finished recording to the portal's upload endpoint. The headers taken from the
     * record request go along.
     */
    private void uploadAudioFileForServer() {
        Map<String, String> params = new HashMap<String, String>();

        String filePath = mFilePath + File.separator + mAttachFileName;
        String fileName = mAttachFileName;
        String baseUrl = CMGlobal.mGlobalDoMain + "/file/upload/uploadFile";

        params.put("url",baseUrl);
        params.put("filePath",filePath);
        params.put("fileName",fileName);
        params.put("token",tempRecordAuthorization);
        params.put("referer",tempRecordReferer);

        UploadTask task = new UploadTask();
        task.execute(params);
    }

    private class UploadTask extends AsyncTask<Map<String,String>, Void, String> {
        @Override
        protected  void onPostExecute(String result) {
            super.onPostExecute(result);
            cancelWait();

            // An empty or null response sends nothing back to the page. Otherwise the response
            // text goes back through RECORDING_BACK.
            if (TextUtils.isEmpty(result)) {

            } else {
                loadH5JS(H5_TYPE.RECORDING_BACK, "", result);
            }
        }

        @Override
        protected String doInBackground(Map<String,String>... params) {
            try {
                Map<String,String> mParams = params[0];

                String baseUrl = mParams.get("url");
                String filePath = mParams.get("filePath");
                String fileName = mParams.get("fileName");
                String token = mParams.get("token");
                String referer = mParams.get("referer");

                FileInputStream fis = new FileInputStream(filePath);

                return uploadFile(baseUrl, fis, fileName, token, referer);

            } catch (Exception e) {

            }

            return null;
        }
    }

    /**
     * Sends one multipart part named "file" with the given file name, followed by the closing
     * boundary line. It returns the response body for HTTP 200, and null for other statuses or on
     * an exception.
     */
    public static String uploadFile(String baseUrl, InputStream fis,
                                    String newName,
                                    String token,
                                    String referer) {
        String response = null;
        try {

            URL url = new URL(baseUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(300 * 1000);
            conn.setReadTimeout(300 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Charsert","UTF-8");
            conn.setRequestProperty("Authorization", token);
            conn.setRequestProperty("Referer", referer);

            String BOUNDARY = "--";
            conn.setRequestProperty("Content-Type","multipart/form-data" + ";boundary=" + BOUNDARY);
            String newNames = "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + newName + "\"";
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(("--" + BOUNDARY + "\r\n" + newNames + "\r\n" + "Content-Type: audio/* \r\n\r\n")
                    .getBytes());

            if (fis != null) {
                byte[] buffer = new byte[1024];
                int length = -1;
                while ((length = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                // The input stream is closed here once its bytes have been written.
                fis.close();
            }
            os.write(("\r\n" + "--" + BOUNDARY + "--" + "\r\n").getBytes());
            os.flush();

            os.close();

            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream stream = toOutputStream(inputStream);
                response = stream.toString();
                inputStream.close();
            } else {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "uploadFile() Exception：" + e.toString());
        }
        return response;
    }

    /**
     * Reads the stream to its end into memory and closes it. On an error it returns whatever was
     * read up to that point.
     */
    private static ByteArrayOutputStream toOutputStream(InputStream inputStream) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;

        try {

            while((length = inputStream.read(buffer)) != -1) {
                bos.write(buffer,0,length);
            }
            bos.flush();
            bos.close();
            inputStream.close();

        } catch (Exception e) {
            Log.e(TAG, "toOutputStream() Exception：" + e.toString());
        }

        return bos;
    }

    /**
     * Path of the last screenshot reported to the page. Both screenshot watchers check and update
     * it, so one file is reported once.
     */
    private String mScreenShotLastImagePath;

    /**
     * Hands the most recent recording to the waiting chooser. If there is none, or the file is
     * missing, the chooser is cancelled. Both callbacks are cleared after 300 ms.
     */
    public boolean updateFileToH5() {
        boolean result = false;
        if (TextUtils.isEmpty(mFilePath) || TextUtils.isEmpty(mAttachFileName)) {
            //do nothing
        } else {
            String path = mFilePath + File.separator + mAttachFileName;
            File file = new File(path);
            if (file.exists()) {
                result = true;
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(Uri.fromFile(new File(path)));
                }
                if (mFilePathCallbacks != null) {
                    Uri[] uris = new Uri[]{Uri.fromFile(new File(path))};
                    mFilePathCallbacks.onReceiveValue(uris);
                }
            }
        }

        if (!result){
            clearChooser();
        }

        webview.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFilePathCallback=null;
                mFilePathCallbacks=null;
            }
        }, 300);
        return false;
    }

    /**
     * Set by faceCallback. The next onStartForeground reads it and clears it.
     */
    private boolean mScreenToggleForFace = false;

    WorkAroundSoftwareKeyUtils workAroundUtils;
    /**
     * At most one local server runs at a time. Each proxy call stops the previous one before
     * starting a new one.
     */
    private LocalScormWebServer mServer;

    public String proxyUrl(String url) {
        if (url == null || url.length() == 0 || !url.startsWith("file://"))
        {
            return url;
        }

        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }

        String path = FileUtils.getRecordDir();
        final String HOST = "http://127.0.0.1:8000"; // http://127.0.0.1:8000：Android(任意手机);  http://localhost:8000：PC浏览器预览
        final String curPathUrl = "file://" + path;
        final String index = "@index";

        File file = new File(path + "/Scripts");
        // The first run under this flag deletes the Scripts folder once. The assets are then
        // copied in whenever the folder is missing.
        if (spfUtils.getBoolean("scorm_first_121", true)) {
            if (file.exists()) {
                FileUtils.deleteFile(file);
            }
            spfUtils.putBoolean("scorm_first_121", false);
        }

        if(!file.exists()) {
            boolean ret = file.mkdirs();

            if (ret) {
                try {
                    FileUtils.CopyAssetsTo(getAssets(), "Scripts", path + "/Scripts");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Map<String, String> replaceMap = new HashMap<>();
        String indexPath = url.substring(curPathUrl.length());
        replaceMap.put(index, indexPath);
        mServer = LocalScormWebServer.RunSimpleWebServer(path, replaceMap,false, false);

        try {
            mServer.start();
            url = HOST + indexPath;

        } catch (Exception e) {
            e.printStackTrace();
            mServer = null;
        }

        return url;
    }

    public void captureScreenPicture() {
        // Allows one capture at a time. The flag is set again when the save succeeds or fails.
        if (!bEnableCapture) {
            return;
        }
        bEnableCapture = false;

        bitmap = ScreenShotUtils.captureWebView(webview);

        if (bitmap == null) {
            toastShow(getString(R.string.shot_screen_capture_fail));
            bEnableCapture = true;
            return;
        }

        ScreenShotUtils.saveBitmapToFile(CMWDWebviewShell.this, bitmap, "screenCapture", new ScreenShotUtils.SaveBitmapCallback() {
            @Override
            public void onSuccess(File file, String fileName) {

                if (file != null) {
                    // Asks the media scanner to index the saved file, so it shows up in the
                    // gallery.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + file.getAbsolutePath())));
                }

                toastShow(getString(R.string.shot_screen_capture_success));

                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
                bEnableCapture = true;
            }

            @Override
            public void onFail(Exception e) {
                toastShow(getString(R.string.shot_screen_capture_fail));
                e.printStackTrace();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
                bEnableCapture = true;
            }
        });


    }

/**
 * Like proxyUrl, but the server root is the given folder and the host is localhost. Its first-run
 * flag is kept in the "guide" preferences.
 */
public String proxyUrlOther(String url, String path) {
        if (url == null || url.length() == 0 || !url.startsWith("file://"))
        {
            return url;
        }

        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }

        final String HOST = "http://localhost:8000"; // http://127.0.0.1:8000：Android(任意手机);  http://localhost:8000：PC浏览器预览
        final String curPathUrl = "file://" + path;
        final String index = "@index";

    File file = new File(path + "/Scripts");
    SharedPreferences share = getSharedPreferences("guide", MODE_PRIVATE);
    if (share.getBoolean("scorm_first_121", true)) {
        if (file.exists()) {
            FileUtils.deleteFile(file);
        }
        SharedPreferences.Editor editor = share.edit();
        editor.putBoolean("scorm_first_121", false);
        editor.commit();
    }

    if(!file.exists()) {
            boolean ret = file.mkdirs();

            if (ret) {
                try {
                    FileUtils.CopyAssetsTo(getAssets(), "Scripts", path + "/Scripts");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Map<String, String> replaceMap = new HashMap<>();
        String indexPath = url.substring(curPathUrl.length());
        replaceMap.put(index, indexPath);
        mServer = LocalScormWebServer.RunSimpleWebServer(path, replaceMap,false,false);

        try {
            mServer.start();
            url = HOST + indexPath;

        } catch (Exception e) {
            e.printStackTrace();
            mServer = null;
        }

        return url;
    }

    private ScreenShotManager mScreenShotManager;

    private void registerScreenShotListener(boolean bRegister)
    {
        if (bRegister)
        {
            if (mScreenShotManager == null)
                mScreenShotManager = ScreenShotManager.newInstance(this);

            // Reports a screenshot with status "1", once per file path, and only while reporting
            // is on.
            mScreenShotManager.setListener(new ScreenShotManager.OnScreenShotListener() {
                @Override
                public void onShot(String path) {
                    if (!TextUtils.isEmpty(path)) {
                        if (!path.equalsIgnoreCase(mScreenShotLastImagePath) && (null != webview) && "1".equalsIgnoreCase(screenReportFlag)) {
                            String backMsg = "{\"status\":\"1\", \"msg\":\"\" }";
                            final String js = "javascript:window.jsbridge.call('screenShot','" + backMsg + "')";

                            webview.evaluateJavascript(js, null);
                            mScreenShotLastImagePath = path;
                        }
                    }
                }
            });

            mScreenShotManager.registerListener();
        }
    }

    private void unregisterScreenShotListener() {
        if (mScreenShotManager != null)
            mScreenShotManager.unregisterListener();
    }

    private ScreenRecorderManager mScreenRecorderManager;

    private void registerScreenRecorderListener(boolean bRegister)
    {
        if (bRegister)
        {
            if (mScreenRecorderManager == null)
                mScreenRecorderManager = ScreenRecorderManager.newInstance(this);

            // Reports screen recording to the page with status "4" while reporting is on.
            mScreenRecorderManager.setListener(new ScreenRecorderManager.OnScreenRecorderListener() {
                @Override
                public void onRecorder(String message) {
                    if ((null != webview) && "1".equalsIgnoreCase(screenReportFlag)) {
                        String backMsg = "{\"status\":\"4\", \"msg\":\"\" }";
                        final String js = "javascript:window.jsbridge.call('screenShot','" + backMsg + "')";

                        webview.evaluateJavascript(js, null);
                    }
                }
            });

            mScreenRecorderManager.registerListener();
        }
    }

    private void unregisterScreenRecorderListener() {
        if (mScreenRecorderManager != null)
            mScreenRecorderManager.unregisterListener();
    }

    /**
     * Receives the CMGlobal.WD_FACE_RECEIVED broadcast and answers the pending face request.
     */
    public class FaceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            faceCallback();
        }
    }

    FaceReceiver faceReceiver;

    public void registerFaceReceiver(boolean bRegister) {
        if (bRegister)
        {
            if (faceReceiver == null) {
                faceReceiver = new FaceReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000);
            filter.addAction(CMGlobal.WD_FACE_RECEIVED);
            registerReceiver(faceReceiver, filter);
        }
    }

    /**
     * Unregisters only a receiver that exists, then drops it.
     */
    public void cancelRegisterFaceReceive() {
        if (faceReceiver != null) {
            unregisterReceiver(faceReceiver);
        }
        faceReceiver = null;
    }

    /**
     * Only monitoring ("1") and state "100" get a reply here, with result 1. The flag stops the
     * next onStart from reporting a screen switch.
     */
    public void faceCallback() {
        //发送人脸结果
        if (CMMPlayer.isFace())
            if ("1".equalsIgnoreCase(tempFaceState) || "100".equalsIgnoreCase(tempFaceState)) {
                final String callbackID = FileUtils.getCallBackByURL(tempFaceUrl, "callbackId");

                mScreenToggleForFace = true;
        String backMsg = "{ \"result\":\"1\"}";
        final String js = "javascript:window.jsbridge.call('" + callbackID + "','" + backMsg + "')";

                webview.evaluateJavascript(js, null);
            }
    }

    /**
     * Empty grant handler for requests whose result is not acted on.
     */
    PermissionUtils.PermissionGrant defaultGrant = new PermissionUtils.PermissionGrant() {

        @Override
        public void onPermissionGranted(int requestCode) {

        }

        @Override
        public void onPermissionDenied() {

        }
    };

    /**
     * Last step of the live-permission chain: it moves the stage counter on and grants the stored
     * page request.
     */
    PermissionUtils.PermissionGrant audioGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            showLiveDialog++;
            try {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPermissionDenied() {
            showLiveDialog++;
            try {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Third step: it moves the stage counter on, requests code 4 with audioGrant, and grants the
     * stored page request.
     */
    PermissionUtils.PermissionGrant recordGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            showLiveDialog++;
            PermissionUtils.requestPermission(CMWDWebviewShell.this, 4, audioGrant);
            try {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPermissionDenied() {
            showLiveDialog++;
            PermissionUtils.requestPermission(CMWDWebviewShell.this, 4, audioGrant);
            try {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Second step: it moves the stage counter on, requests code 3 with recordGrant, and grants the
     * stored page request.
     */
    PermissionUtils.PermissionGrant cameraGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            showLiveDialog++;
            PermissionUtils.requestPermission(CMWDWebviewShell.this, 3, recordGrant);
            try {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPermissionDenied() {
            showLiveDialog++;
            PermissionUtils.requestPermission(CMWDWebviewShell.this, 3, recordGrant);
            try {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * First step: it moves the stage counter on, requests code 0 with cameraGrant, and grants the
     * stored page request.
     */
    PermissionUtils.PermissionGrant sdGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            showLiveDialog++;
            PermissionUtils.requestPermission(CMWDWebviewShell.this, 0, cameraGrant);
            try {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPermissionDenied() {
            showLiveDialog++;
            PermissionUtils.requestPermission(CMWDWebviewShell.this, 0, cameraGrant);
            try {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Stage of the live-permission chain read by onRequestPermissionsResult. 0 means no chain is
     * running.
     */
    private int showLiveDialog = 0;

    /**
     * Sets the stage to 1 when the dialog opens. Confirming makes the permission requests whose
     * results start the chain.
     */
    private void showLiveModifyDialog() {
        showLiveDialog++;
        final Dialog dialog = new Dialog(CMWDWebviewShell.this, R.style.FullHeightDialog);
        View liveModifyView = LayoutInflater.from(CMWDWebviewShell.this).inflate(R.layout.dialog_live_modify, null);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(liveModifyView);
        liveModifyView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        liveModifyView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                initPermission();
            }
        });

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(R.color.common_bg_transparent);
            w.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
        }


        dialog.show();
    }

    /**
     * Requests codes 0, 3, 2 and 4. Results that come back through onRequestPermissionsResult are
     * routed by showLiveDialog, not to defaultGrant.
     */
    private void initPermission() {

        try {
            PermissionUtils.requestPermission(this, 0, defaultGrant);
            PermissionUtils.requestPermission(this, 3, defaultGrant);
            PermissionUtils.requestPermission(this, 2, defaultGrant);
            PermissionUtils.requestPermission(this, 4, defaultGrant);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //请求使用
    private PermissionRequest mPermissionRequest;

    //保存图片
    private String shareDownloadCallbackId;
    /**
     * Fetches and decodes the image with Fresco. The subscriber runs on the calling thread's
     * executor, saves the first frame, and reports true or false. An exception while setting up
     * reports false.
     */
    private void downloadImage(Uri uri) {
        try {
            ImageRequest imageRequest= ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)//开始链接后 渲染进度
                    .build();
            ImagePipeline imagePipeline= Fresco.getImagePipeline();
            DataSource<CloseableReference<CloseableImage>> dataSource=imagePipeline.fetchDecodedImage(imageRequest,this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                     @Override
                                     protected void onNewResultImpl(Bitmap bitmap) {
                                         //若为动图的话，bitmap为第一帧。
                                         boolean result = BitmapUtils.saveBitmap(CMWDWebviewShell.this, bitmap);
                                         saveImageCallback(result);
                                     }

                                     @Override
                                     protected void onFailureImpl(DataSource dataSource) {
                                                saveImageCallback(false);
                                     }
                                 }, CallerThreadExecutor.getInstance()
            );

            //加载图片
            DraweeHolder mDraweeView= DraweeHolder.create(new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(300)
                    .setProgressBarImage(new ProgressBarDrawable())
                    .build(),this);
            PipelineDraweeControllerBuilder controllerBuilder= Fresco.newDraweeControllerBuilder();
            PipelineDraweeController anim =(PipelineDraweeController) controllerBuilder
                    .setOldController(mDraweeView.getController())
                    .setImageRequest(imageRequest)
                    .build();
            anim.onClick();


        }catch (Exception e){
            e.printStackTrace();
            saveImageCallback(false);
        }
    }

    /**
     * Posts to the UI thread, since Fresco may deliver results on another thread. The id is
     * cleared after one reply, so each request is answered once.
     */
    private void saveImageCallback(boolean result){
        CMWDWebviewShell.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(shareDownloadCallbackId)){
                    String js = "javascript:window.jsbridge.call('" + shareDownloadCallbackId + "','" + result + "')";
            webview.evaluateJavascript(js, null);
                }
                shareDownloadCallbackId = null;
            }
        });

    }

    //微信分享
    private String shareCallbackId;

    /**
     * Sends the share result to the stored callback, if one is waiting, then clears it. Nothing
     * happens when sharing is turned off in the build.
     */
    private void shareCallback(boolean result)
    {
        if (BuildConfig.SWITCH_WX_SHARE == 1) {
            if (!TextUtils.isEmpty(shareCallbackId)) {
                String js = "javascript:window.jsbridge.call('" + shareCallbackId + "','" + result + "')";
                webview.evaluateJavascript(js, null);
    }
            shareCallbackId = null;
    }
}

    /**
     * Reads the push extras from the broadcast and passes them to doActionForPushMsg with an empty
     * backId.
     */
    public class PushMessageToH5Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra(PushMessageUtils.PUSHMSG);
            String cmdType = intent.getStringExtra(PushMessageUtils.CMDTYPE);
            String cmdKey = intent.getStringExtra(PushMessageUtils.CMDKEYS);
            String cmdId = intent.getStringExtra(PushMessageUtils.CMDID);
            String title = intent.getStringExtra(PushMessageUtils.PUSHTITLE);
            int notifyId = intent.getIntExtra(PushMessageUtils.NOTIFY_ID, 0);
            boolean isClicked = intent.getBooleanExtra(PushMessageUtils.ISCLICKED, false);
            boolean isActivity = intent.getBooleanExtra(PushMessageUtils.ISACTIVITY, false);

            doActionForPushMsg(title, msg, cmdType, cmdKey, "", isClicked, cmdId, isActivity, notifyId);
        }
    }

    public class WDWebViewClient extends WebViewClient {

        /**
         * Sets the bridge flag again once the page finishes, then hides the progress bar.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadH5JS(H5_TYPE.LOADBRIDGE, url, "true");
            proOpenWeb.setProgress(0);
            proOpenWeb.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error removes the loading cover, shows the tappable retry page, and puts the
            // error description in the page body.
            if (findViewById(R.id.loadingLayout).getVisibility() == View.VISIBLE) {
                cancelWait();
                findViewById(R.id.loadingLayout).setVisibility(View.GONE);
            }
            getEmptyLayout(BaseFragment.EmptyType.Web).setVisibility(View.VISIBLE);
            proOpenWeb.setVisibility(View.GONE);
            proOpenWeb.setProgress(0);
            view.loadUrl("javascript:document.body.innerHTML=\"" + description + "\"");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start sets the bridge flag, shows the progress bar, and hides any earlier
            // error page.
            super.onPageStarted(view, url, favicon);
            loadH5JS(H5_TYPE.LOADBRIDGE, url, "true");
            proOpenWeb.setVisibility(View.VISIBLE);
            getEmptyLayout(BaseFragment.EmptyType.Web).setVisibility(View.GONE);
        }

        /**
         * Both overloads, the older string one and the newer request one, go through doUrlData.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return doUrlData(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return doUrlData(request.getUrl().toString());
        }
    }
}
