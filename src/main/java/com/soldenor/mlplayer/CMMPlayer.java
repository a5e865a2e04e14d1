/*
 * Sets up the application process: it builds the global state, opens the shared database helper,
 * and starts third-party SDKs. Those SDKs start only after the stored privacy-agreement flag is
 * true. onCreate calls initData first, then sets CMGlobal.mApp and creates CMGlobal. It then hands
 * one ORMLite helper to both the download utility and the XMPP connection, and onTerminate
 * releases it. Face-recognition settings live in static fields that initLicense copies into the
 * SDK configuration when the build switch enables it.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.listener.IInitCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.soldenor.mlplayer.common.XmppConnection;
import com.soldenor.mlplayer.common.db.DatabaseHelper;
import com.soldenor.mlplayer.common.db.DownloadUtils;
import com.soldenor.mlplayer.utils.ConfigConstants;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.ScreenToggleManager;
import com.soldenor.mlplayer.utils.SharedPreferenceUtils;
import com.soldenor.wdxuexi.BuildConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMMPlayer extends Application {
    /**
     * Filled by addActionLive and passed by reference into the face SDK configuration.
     */
    public static List<LivenessTypeEnum> livenessList = new ArrayList<>();
    public static boolean isLivenessRandom = false;//是否开启活体检测随机验证
    public static boolean isOpenSound = true;
    public static boolean isActionLive = true; // true 动作活体 false: rgb活体
    private static Map<String, Activity> destroyMap = new HashMap<>();
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public CMGlobal mGlobal;
    /**
     * Written only by the face SDK init callback; it stays false until initSuccess runs.
     */
    public static boolean mIsInitSuccess = false;

    public CMMPlayer() {
    }

    public void onCreate() {
        super.onCreate();
        // Runs before mApp and mGlobal are set, so CMGlobal.getInstance() would throw if reached
        // during initData.
        this.initData();
        CMGlobal.mApp = this;
        this.mGlobal = new CMGlobal();

        //默认关闭夜间模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // One helper is shared by both consumers below and released in onTerminate.
        DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        DownloadUtils.getInstance().setHelper(helper);
        /**
         * 初始化数据库
         */
        XmppConnection.getInstance().setHelper(helper);
    }

    /**
     * Kept so that a repeated initData call can unregister the earlier callback instead of
     * stacking a second one.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Does nothing unless the "privacy_agreement" preference is true. It is public so it can run
     * again later, and the callback check below keeps that second run from double-registering.
     */
    public void initData() {
        /**
         * 获取隐私政策结果
         */
        boolean result = SharedPreferenceUtils.newInstance(new WeakReference<Context>(this)).getBoolean("privacy_agreement");
        if (result) {
            //初始化个人目录
            FileUtils.initCacheDirectory(this);
            //初始化推送服务
            JPushInterface.setDebugMode(true);
            JPushInterface.init(this);
            //初始化友盟统计
            MobclickAgent.setDebugMode(true);
            //初始化Fresco
            Fresco.initialize(this, ConfigConstants.getImagePipelineConfig(this));
            //微信 sdk
            if(BuildConfig.SWITCH_WX_SHARE==1) {
                IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
                api.registerApp("YOUR_WX_APP_ID");
            }

            // NetworkCallback registration needs API 21 or higher, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (networkCallback!=null){
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);

                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);


                    }
                };

                // A default NetworkRequest, with no extra capabilities added.
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            }


            //监听息屏广播事件
            initScreenToggleListener();


            //初始化人脸识别需要的数据
            if (isFace()) {
                //初始化sdk
                initLicense();
            }
        }
    }

    /**
     * 人脸识别开关，设成false人脸识别相关部分不再初始化
     */
    public static boolean isFace() {
        // Driven by the build-time SWITCH_FACE value; any value other than 1 disables face setup.
        return BuildConfig.SWITCH_FACE==1;
    }

    public void onTerminate() {
        this.mGlobal = null;
        // Releases the helper obtained in onCreate.
        OpenHelperManager.releaseHelper();
        super.onTerminate();
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes in secondary dex files can be loaded.
        MultiDex.install(this);
    }

    /**
     * 监听息屏广播
     */
    private void initScreenToggleListener() {
        ScreenToggleManager msgReceiver = ScreenToggleManager.newInstance();
        msgReceiver.registerListener(this, null, null);
    }


    /*-------------------------------------------人脸识别SDK的配置参数  ------------------------------------------*/
    /**
     * 活体检测setActionLive
     */

    private void addActionLive() {
        // Cleared first so that repeated initialization does not add duplicate actions.
        livenessList.clear();
        livenessList.add(LivenessTypeEnum.Eye); // 活体动作,眨眼睛
        livenessList.add(LivenessTypeEnum.Mouth); // 活体动作，嘴巴
    }

    /**
     * 送检测sdk的安全协议
     */
    private void initLicense() {
        // Must fill livenessList before setFaceConfig hands it to the configuration.
        addActionLive();
        //参数配置
        setFaceConfig();
        // 初始化鉴权
        FaceSDKManager.getInstance().initialize(getApplicationContext(), "YOUR_FACE_LICENSE_ID", "release-idl-license.face-android", new IInitCallback() {
            @Override
            public void initSuccess() {
                mIsInitSuccess = true;
            }

            @Override
            public void initFailure(int errCode, String errMsg) {
                mIsInitSuccess = false;
            }
        });
    }

    /**
     * 人脸识别sdk的参数配置
     */
    private void setFaceConfig() {
        // Reads the SDK's current configuration, overrides the thresholds and liveness options,
        // then writes it back.
        FaceSDKManager sdkManager = FaceSDKManager.getInstance();
        FaceConfig config = sdkManager.getFaceConfig();
        // SDK初始化已经设置完成默认参数
        config.setMinFaceSize(200);
        config.setNotFaceValue(0.6f);
        config.setBlurnessValue(0.7f);
        config.setBrightnessValue(82);

        config.setOcclusionValue(0.5f);
        config.setHeadPitchValue(8);
        config.setHeadYawValue(8);
        config.setEyeClosedValue(0.7f);
        config.setCacheImageNum(3);
        config.setOpenMask(true);
        config.setMaskValue(0.7f);
        config.setLivenessTypeList(livenessList);
        config.setLivenessRandom(isLivenessRandom);
        config.setSound(isOpenSound);

        config.setScale(1f);
        config.setCropHeight(640);
        config.setEnlargeRatio(1.5f);
        config.setSecType(0);
        sdkManager.setFaceConfig(config);
    }
}
