/*
 * STAND-IN for Baidu's face SDK: the liveness results (see FaceSDKManager).
 */
package com.baidu.idl.face.platform;

public enum FaceStatusNewEnum {
    OK, DetectRemindCodeNoFaceDetected, DetectRemindCodeTimeout, FaceLivenessActionComplete
}
