/*
 * STAND-IN for Baidu's face SDK: the licence check's answer (see FaceSDKManager).
 */
package com.baidu.idl.face.platform.listener;

public interface IInitCallback {
    void initSuccess();

    void initFailure(int errCode, String errMsg);
}
