/*
 * STAND-IN for Baidu's face SDK: where the liveness module reports (see FaceSDKManager).
 */
package com.baidu.idl.face.platform;

import com.baidu.idl.face.platform.model.ImageInfo;

import java.util.HashMap;

public interface ILivenessStrategyCallback {
    void onLivenessCompletion(FaceStatusNewEnum status, String message,
                              HashMap<String, ImageInfo> base64ImageMap,
                              HashMap<String, ImageInfo> base64ImageCropMap, int score);
}
