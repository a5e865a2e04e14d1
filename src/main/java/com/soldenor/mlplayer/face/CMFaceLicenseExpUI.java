/*
 * Runs after a liveness check: when the check ends OK, it stores the captured image string in the
 * FaceIntentUtils singleton and posts it to a server endpoint chosen by mFaceState, using a
 * background AsyncTask. The reply's JSON "code" decides what happens next. "0" broadcasts
 * WD_FACE_RECEIVED and then either opens CMFaceLicenseSuccessUI (mType 0) or shows success and
 * finishes one second later. Any other code toasts the reply's "message". A timeout status shows a
 * dialog instead. uploadFaceFile reads the image from the singleton, not from a parameter, so
 * setBitmap must run before the task starts.
 */
package com.soldenor.mlplayer.face;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.wdxuexi.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CMFaceLicenseExpUI extends CMFaceLicenseUI {

    @Override
    public void onLivenessCompletion(FaceStatusNewEnum status, String message,
                                     HashMap<String, ImageInfo> base64ImageMap,
                                     HashMap<String, ImageInfo> base64ImageCropMap, int score) {
        super.onLivenessCompletion(status, message, base64ImageMap, base64ImageCropMap, score);
        // mIsCompletion is tested only after the superclass handler above has run.
        if (status == FaceStatusNewEnum.OK && mIsCompletion) {
            // Stored here because both uploadFaceFile and the success screen read the image from
            // this singleton.
            FaceIntentUtils.getInstance().setBitmap(mBmpStr);
            updateFaceFile();
        } else if (status == FaceStatusNewEnum.DetectRemindCodeTimeout) {
            showDialog();
        }
    }

    // 上传文件
    private void updateFaceFile() {
        Map<String, String> map = new HashMap<>();
        boolean can = false;
        // "0" or "100" posts to the add endpoint and "1" to the search endpoint. Any other value,
        // including null, leaves can false and nothing is uploaded, since equalsIgnoreCase on the
        // literal accepts null.
        if ("0".equalsIgnoreCase(mFaceState) || "100".equalsIgnoreCase(mFaceState)) {
            can = true;
            map.put("url",CMGlobal.mGlobalDoMain + "/user/api/face/user/add");
        } else if ("1".equalsIgnoreCase(mFaceState)) {
            can = true;
            map.put("url",CMGlobal.mGlobalDoMain + "/user/api/face/user/search");
        }
        if (!can) {
            return;
        }
        map.put("token", mFaceAuthorization);
        map.put("referer", mFaceReferer);

        // The network call runs in doInBackground, off the main thread, and its result reaches
        // onPostExecute on the main thread.
        new UploadFaceTask().execute(map);
    }

    private class UploadFaceTask extends AsyncTask<Map<String, String>, Void, String> {
        @Override
        protected String doInBackground(Map<String, String>... maps) {
            try {
                Map<String, String> map = maps[0];
                String url = map.get("url");
                String token = map.get("token");
                String referer = map.get("referer");

                // uploadFaceFile already catches its own exceptions and returns null, so this
                // catch only covers failures outside it.
                return uploadFaceFile(url, token, referer);
            }  catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The wait state is cancelled before the empty check, so it also ends when the upload
            // failed and s is null.
            cancelWait();
            if (TextUtils.isEmpty(s)) {
                return;
            }
            String code = "";
            try {
                JSONObject json = new JSONObject(s);
                // If s is not JSON or has no "code", the exception is caught and code stays "",
                // which falls to the error branch.
                code = json.get("code").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The code is compared as text, so a numeric 0 in the JSON also matches through
            // toString.
            if ("0".equalsIgnoreCase(code)) {
                Intent intent = new Intent(CMGlobal.WD_FACE_RECEIVED);

                sendBroadcast(intent);
                // mType 0 opens the separate success screen. Otherwise the result is shown in
                // place and the activity finishes after 1000 ms so the message stays visible.
                if (mType == 0) {
                    Intent intentFaceLicense = new Intent(CMFaceLicenseExpUI.this, CMFaceLicenseSuccessUI.class);
                    startActivity(intentFaceLicense);
                    finish();
                } else {
                    faceSuccess(getString(R.string.face_success));
                    mRootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                }
            } else {
                // The JSON is parsed again for "message"; if it is missing or the parse fails, no
                // toast appears.
                String message = "";
                try {
                    JSONObject json = new JSONObject(s);
                    message = json.get("message").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(message)) {
                    toastShow(message);
                }
            }
        }
    }

    /**
     * Sends a POST with JSON content type and the given Authorization and Referer headers. Connect
     * and read timeouts are each 5*60*1000 = 300000 ms. It returns the body text only on HTTP 200,
     * and null for other statuses or any exception.
     */
    public static String uploadFaceFile(String url, String authorization, String referer) {
        String resultStr = null;
        //json格式：字典嵌套
        try {
            URL url1 = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
            //设置请求方法为post
            conn.setRequestMethod("POST");
            //设置超时时间
            conn.setConnectTimeout(5 * 60 * 1000);
            //设置读取超时时间
            conn.setReadTimeout(5 * 60 * 1000);
            conn.setDoInput(true);
            //设置是否向HttpURLConnection输出
            conn.setDoOutput(true);
            // Post 请求不能使用缓存
            conn.setUseCaches(false);

            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Referer", referer);
            conn.setRequestProperty("Content-Type", "application/json");

            StringBuilder sb = new StringBuilder();
            // The body is built by concatenation: a stored value abc gives {"image":["abc"]}.
            sb.append("{\"image\":[\"").append(FaceIntentUtils.getInstance().getBitmap()).append("\"]}");
            conn.connect();

            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            osw.write(sb.toString());
            osw.flush();

            // A non-200 status leaves resultStr null, which onPostExecute skips without any
            // message.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream iss = conn.getInputStream();
                ByteArrayOutputStream baos = toOutputStream(iss);
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                resultStr = baos.toString();

                iss.close();
            } else {
                conn.disconnect();
            }

        } catch (Exception e) {
            Log.e(TAG, "uploadFaceFile() Exception：" + e.toString());
        }
        return resultStr;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. If a
     * read fails, it logs the error and returns whatever was copied so far.
     */
    private static ByteArrayOutputStream toOutputStream(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tmp = new byte[1024];
        int count = 0;
        try {
            while ((count = in.read(tmp)) != -1) {
                out.write(tmp, 0, count);
            }
            out.flush();
            out.close();
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "toOutputStream() Exception：" + e.toString());
        }
        return out;
    }

    private void showDialog() {
        String content = "";
        // The timeout text is followed by the collect wording for mType 0 and by the
        // authentication wording otherwise.
        if (mType == 0) {
            content = getString(R.string.dialog_face_time_out_msg) + getString(R.string.face_collect);
        } else {
            content = getString(R.string.dialog_face_time_out_msg) + getString(R.string.face_authentication);
        }
        // The dialog cannot be cancelled, so the user must pick: Cancel finishes the activity and
        // OK calls onResume.
        DialogUtils.createAlertDialog(this)
                .setCancelable(false)
                .setMessage(content)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResume();
                    }
                })
                .create().show();
        // onPause is called directly once the dialog is shown; the OK button's onResume call pairs
        // with it.
        onPause();
    }
}
