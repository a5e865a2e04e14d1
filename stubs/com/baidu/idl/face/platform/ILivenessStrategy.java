/*
 * STAND-IN for Baidu's face SDK: the liveness module fed with camera frames (see FaceSDKManager).
 */
package com.baidu.idl.face.platform;

public interface ILivenessStrategy {
    void livenessStrategy(byte[] imageData);

    void reset();
}
