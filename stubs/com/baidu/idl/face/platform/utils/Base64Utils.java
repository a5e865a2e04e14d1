/*
 * STAND-IN for Baidu's face SDK: its base64 helper, handed on to android.util.Base64 (see FaceSDKManager).
 */
package com.baidu.idl.face.platform.utils;

import android.util.Base64;

public class Base64Utils {
    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
