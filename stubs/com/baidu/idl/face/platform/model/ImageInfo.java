/*
 * STAND-IN for Baidu's face SDK: one image the liveness module kept, as base64 (see FaceSDKManager).
 */
package com.baidu.idl.face.platform.model;

public class ImageInfo {
    private String base64;

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }
}
