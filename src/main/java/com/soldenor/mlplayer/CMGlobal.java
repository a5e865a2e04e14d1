/*
 * Holds app-wide state for the player: static fields shared by all screens, the screen size,
 * network-type detection, a list of weakly held contexts, login and update flags, and key lookups
 * in a bundled properties file. The single instance is created and stored by CMMPlayer.onCreate,
 * and getInstance reaches it through the static mApp. CMMPlayer.onCreate must therefore have run
 * before any caller uses getInstance. Most members are plain fields read and written by other
 * classes. The nested H5_TYPE interface lists the action names that page scripts send to the
 * native side.
 */
package com.soldenor.mlplayer;

import android.app.Application;
import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Properties;

public class CMGlobal {
    public static boolean mWxShareFlag;
    public static boolean mWxShareCallbackFlag = false;
    /**
     * Combined with mGlobalDoMain as domain plus path; CMSimpleUrlLoaderFragment parses the result
     * and keeps only its scheme and authority for the Referer header.
     */
    public static String mGlobalPath = null;
    public static String mGlobalDoMain = null;
    /**
     * Filled only by getScreenSize; both stay 0 until that method has run.
     */
    public static int mWidth;
    public static int mHeight;
    public static boolean mEnterLaunchUI = false;
    public static final String channelId = "soldenor_channel_id";
    public static final String channelName = "soldenor_channel";
    public static final String channelServiceId = "service_channel_id";
    public static final String channelServiceName = "service_channel";
    public static final String WD_FACE_RECEIVED = "COM.SOLDENOR.H5.FACE_RECEIVED_ACTION";
    public final CMLoginUIData mLoginUIData = new CMLoginUIData();
    public final CMUmengUpdateData cmUmengUpdateData = new CMUmengUpdateData();
    public static Application mApp = null;
    private ConnectivityManager mConnMgr = null;
    /**
     * Computed once, when the instance is built, and later read by CurrentType; the probe does not
     * touch mApp, so it works even though it runs inside the constructor.
     */
    private final boolean mOphone = BeOphone();
    private Handler mHandler = null;
    /**
     * Weak references, so listed contexts can still be garbage collected; cleared entries stay in
     * the list until DelCurContext removes them.
     */
    private ArrayList<WeakReference<Context>> mContextList = new ArrayList<>();
    public BaseFragment mDetailFragment;
    /**
     * Null until the first readPropertiesURL call loads it.
     */
    public Properties mProper = null;

    /**
     * Casts the stored Application to CMMPlayer and returns its mGlobal field; before
     * CMMPlayer.onCreate sets mApp this throws NullPointerException.
     */
    public static synchronized CMGlobal getInstance() {
        return ((CMMPlayer)mApp).mGlobal;
    }

    /**
     * Runs if the instance is garbage collected, so temp files are cleared then.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        this.DeleteTempFiles();
    }

    /**
     * Deletes only the direct entries of files/tmp; File.delete returns false for a non-empty
     * subdirectory, so nested contents stay on disk, and the tmp directory itself is kept.
     */
    private void DeleteTempFiles() {
        String sTempPath = CMGlobal.mApp.getFilesDir() + "/tmp/";
        File file = new File(sTempPath);
        if (file.exists()) {
            File[] childFile = file.listFiles();
            if (childFile != null) {
                for(int i = 0; i < childFile.length; ++i) {
                    childFile[i].delete();
                }
            }
        }

    }

    /**
     * Detects the platform variant by reflection: true only if the class or method lookup
     * succeeds. Any exception, including a non-numeric SDK string from Integer.valueOf, leaves the
     * result false.
     */
    private boolean BeOphone() {
        boolean flag = false;

        try {
            if (Integer.valueOf(Build.VERSION.SDK) == Build.VERSION_CODES.BASE_1_1) {
                Class.forName("android.net.DataConnection");
            } else {
                Class clazz = Class.forName("android.net.NetworkInfo");
                clazz.getDeclaredMethod("getApType");
            }

            flag = true;
        } catch (Exception e) {
        }

        return flag;
    }

    /**
     * Returns 0 when nothing is connected, 1 for a mobile link whose extra info names a WAP access
     * point, 2 for any other mobile link, and 3 for Wi-Fi. Example: an active mobile network
     * reporting "CMWAP" matches case-insensitively and gives 1.
     */
    public int CurrentType() {
        int nflag = 0;
        // The connectivity service is looked up once and cached for later calls.
        if (this.mConnMgr == null) {
            this.mConnMgr = (ConnectivityManager)mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo ni = this.mConnMgr.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                nflag = 3;
            } else {
                String ei = ni.getExtraInfo();
                if (ei != null && (ei.equalsIgnoreCase("cmwap") || ei.equalsIgnoreCase("ctwap") || ei.equalsIgnoreCase("uniwap") || ei.equalsIgnoreCase("3gwap"))) {
                    nflag = 1;
                } else {
                    nflag = 2;
                }
            }
        } else if (this.mOphone) {
            // Fallback when no active network is connected: the first connected entry in the full
            // list decides between 1 and 2, and later entries are ignored.
            NetworkInfo[] cinfos = this.mConnMgr.getAllNetworkInfo();
            if (cinfos != null) {
                for (NetworkInfo cinfo : cinfos) {
                    if (cinfo.isConnected()) {
                        String ei = cinfo.getExtraInfo();
                        if (ei != null && (ei.equalsIgnoreCase("cmwap") || ei.equalsIgnoreCase("ctwap") || ei.equalsIgnoreCase("uniwap") || ei.equalsIgnoreCase("3gwap"))) {
                            nflag = 1;
                        } else {
                            nflag = 2;
                        }
                        break;
                    }
                }
            }
        }

        return nflag;
    }

    /**
     * Static, and must be called before mWidth and mHeight are read; it needs mApp to be set.
     */
    public static void getScreenSize() {
        Display display = ((WindowManager)mApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mWidth = display.getWidth();
        mHeight = display.getHeight();
    }

    public boolean IsPad() {
        return false;
    }

    /**
     * The Handler is created on the first call and is bound to the calling thread's Looper, so the
     * first call must come from a thread that has one.
     */
    public void AddCurContext(Context context) {
        this.mContextList.add(new WeakReference<>(context));
        if (this.mHandler == null) {
            this.mHandler = new Handler();
        }

    }

    /**
     * Scans from the newest entry and removes only the first match. A reference that is already
     * cleared matches only when context is null.
     */
    public void DelCurContext(Context context) {
        ListIterator<WeakReference<Context>> iterator = this.mContextList.listIterator(this.mContextList.size());

        while(iterator.hasPrevious()) {
            if (iterator.previous().get() == context) {
                iterator.remove();
                break;
            }
        }

    }

    /**
     * Only flips the login flags; the context argument is unused.
     */
    public void LogOut(Context context) {
        this.mLoginUIData.mblogin = false;
        this.mLoginUIData.mLogout = true;
    }

    /**
     * Clears the pending-update flag through getInstance(), which is normally this same object,
     * and resets the logout marker.
     */
    public void Exit(Context context) {
        getInstance().cmUmengUpdateData.newVersion = false;
        this.mLoginUIData.mLogout = false;
    }

    /**
     * On API levels above 10, calls View.setLayerType through reflection to force software
     * layering. Any reflection failure is ignored, and the view keeps its current layer type.
     */
    public static void DisableHardwareAccelerate(View view) {
        if (Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                Class viewClass = Class.forName("android.view.View");
                Method setLayerTypeMethod = viewClass.getDeclaredMethod("setLayerType", Integer.TYPE, Paint.class);
                setLayerTypeMethod.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Loads cfg.properties from assets on the first call and reuses it afterwards. Returns null
     * when the key is absent or loading fails. mProper is assigned before load, so after a failed
     * load later calls do not reopen the file.
     */
    public String readPropertiesURL(String strKey) {
        String strPropValues = null;

        try {
            if (this.mProper == null) {
                this.mProper = new Properties();
                InputStream in = mApp.getAssets().open("cfg.properties");
                this.mProper.load(in);
                in.close();
            }

            if (this.mProper.containsKey(strKey)) {
                strPropValues = this.mProper.getProperty(strKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strPropValues;
    }

    /**
     * Inner (non-static) class, so each instance belongs to a CMGlobal. Its fields are
     * package-private and start as "no update available".
     */
    public class CMUmengUpdateData {
        boolean newVersion;
        String downUrl;
        String versionCode;
        String versionNote;
        int innerCode;

        public CMUmengUpdateData() {
            this.newVersion = false;
            this.downUrl = null;
            this.versionCode = null;
            this.versionNote = null;
            this.innerCode = 0;
        }
    }

    /**
     * Login state shared across screens: LogOut sets mLogout, and Exit clears it.
     */
    public class CMLoginUIData {
        public boolean mblogin = false;
        public boolean mLogout = false;

        public CMLoginUIData() {
        }
    }


    /**
     * js传递的 type
     */
    public interface H5_TYPE {

        /**
         * 分享
         */
        String SHARE = "share";

        /**
         * 退出登录
         */
        String LOGOUT = "logout";

        /**
         * 全部下载课程
         */
        String ALL_COURSE_DATA = "allDownload";

        /**
         * 执行缓存中的课程下载
         */
        String CONTINUE_COURSE_DATA = "continueCourse";

        /**
         * 下载回调
         */
        String DOWNLOAD_CURRENT_COURSE_BACK = "updateDownProgress";

        /**
         * 暂停
         */
        String PAUSE_COURSE_DATA = "pauseCourse";

        /**
         * 删除课程下载
         */
        String DELETE_COURSE_DATA = "deleteCourse";

        /**
         * 开始下载课程
         */
        String OPEN_COURSE_DATA = "openCourse";

        /**
         * 获取app版本信息接口
         */
        String VERSION_INFORMATION = "GetVersionInformation";

        /**
         * 截屏
         */
        String captureScreen = "captureScreen";

        /**
         * 下载文件
         */
        String DOWNLOADFILE = "downloadFile";

        /**
         * 扫描
         */
        String SCAN = "scan";


        /**
         * 扫描回调
         */
        String SCAN_CALLBACK = "scan_back";

        /**
         * 登陆后用户信息
         */
        String LOGIN_USER_INFO = "loginUserInfo";

        /**
         * 打开文件
         */
        String OPEN_COURSEWARE = "openCourseware";


        /**
         * 打开微工具
         */
        String OPEN_WE_TOOLS = "openWeTools";

        /**
         * 人脸识别
         */
        String FACE_RECOGNIZE = "faceRecognize";


        /**
         * 添加下载课件
         */
        String ADD_DOWNLOAD_DATA = "addDownload";

        /**
         * 黑屏，暂停视频播放
         */
        String LIMIT_SCREEN_REPORT = "limitScreenReport";

        /**
         * 获取录屏状态
         */
        String SCREEN_RECORD_STATUS = "getRecordStatus";

        /**
         * 录音
         */
        String RECORDING_AUDIO = "record";

        /**
         * 录音回调
         */
        String RECORDING_BACK = "receiveRecordFile";

        /**
         * 保存图片
         */
        String SAVE_PHOTO = "savePhoto";


        /**
         * 销毁输入
         */
        String DESTROY_INPUT = "destoryInput";


        /**
         * 桥接是否准备完成
         */
        String BRIDGE_READY = "checkBridgeReady";

        /**
         * 加载H5容器控制
         */
        String LOADBRIDGE = "shouldLoadJsBridge";

        /**
         * 隐藏加载动画
         */
        String HIDELOADINGUI = "hideLoadingUI";


        /**
         * 创建协同课堂
         */
        String GO_CREATE_COEXPERIENCE = "goCreateCoexperience";

        /**
         * 友盟intent统计
         */
        String SCHEME_TAG = "h5container";

        /**
         * 支持用户切换企业
         */
        String SUPPORT_CHANGE_ENTERPRISE = "supportChangeEnterprise";

        /**
         * 切换企业回调
         */
        String CHANGE_ENTERPRISE = "changeEnterprise";

        /**
         * 语音设置点击
         */
        String  LIVE_MODIFY_AUDIO_SETTINGS = "liveModifyAudioSettings";


        /**
         * 重置标签
         */
        String RESET_SETTAGS = "resetTags";

        /**
         * 重置别名
         */
        String RESET_SETALIAS = "resetAlias";



        /**
         * 设置极光别名
         */
        String SETALIAS = "setAlias";

        /**
         * 设置极光标签
         */
        String SETTAGS = "setTags";


        /**
         * 同意隐私协议
         */
        String AGREE_PRIVACY_POLICY = "agreePrivacyPolicy";

        /**
         *清除所有消息
         */
        String CLEAR_PUSH_MESSAGE = "clearPushMessage";

        /**
         *删除消息
         */
        String DELETE_PUSH_MESSAGE = "deletePushMessage";

        /**
         *已读消息
         */
        String READ_PUSH_MESSAGE = "readPushMessage";

        /**
         *查询所有消息
         */
        String ALL_PUSH_MESSAGE = "allPushMessage";


        /**
         *截屏
         */
        String SCREEN_SHOT = "screenShot";
    }
}
