/*
 * STAND-IN for Baidu's face SDK (com.baidu.idl.face.platform), which no registry here serves.
 * The real SDK is a camera liveness engine behind a licence. This stand-in keeps the settings it is
 * given, but its licence check always refuses: initialize() reports initFailure, and its liveness
 * module never reports a result. It holds only the members the app calls.
 */
package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.idl.face.platform.listener.IInitCallback;

public class FaceSDKManager {
    public static final int LICENSE_REFUSED = -1;

    private static final FaceSDKManager INSTANCE = new FaceSDKManager();
    private FaceConfig mFaceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public FaceConfig getFaceConfig() {
        return mFaceConfig;
    }

    public void setFaceConfig(FaceConfig config) {
        mFaceConfig = config;
    }

    /**
     * 鉴权：此替身没有可用的授权，总是失败
     */
    public void initialize(Context context, String licenseId, String licenseFileName, IInitCallback callback) {
        callback.initFailure(LICENSE_REFUSED, "face licence " + licenseId + " refused");
    }

    /**
     * 活体检测模块；未鉴权，不会检测，也不会回调
     */
    public ILivenessStrategy getLivenessStrategyModule(ILivenessStrategyCallback callback) {
        return new ILivenessStrategy() {
            @Override
            public void livenessStrategy(byte[] imageData) {
            }

            @Override
            public void reset() {
            }
        };
    }
}
