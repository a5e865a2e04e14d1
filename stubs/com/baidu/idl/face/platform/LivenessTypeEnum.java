/*
 * STAND-IN for Baidu's face SDK: the liveness actions (see FaceSDKManager).
 */
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Eye, Mouth, HeadRight, HeadLeft, HeadUp, HeadDown
}
