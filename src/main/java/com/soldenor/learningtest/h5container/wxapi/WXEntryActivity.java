/*
 * Receives WeChat OpenSDK callbacks after a share request. When the build switch enables sharing,
 * onCreate creates the API object and hands it the launching intent, and onNewIntent passes later
 * intents to the same object. The SDK then calls onResp, which stores the outcome in the global
 * CMGlobal.mWxShareCallbackFlag and closes this screen.
 */
package com.soldenor.learningtest.h5container.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.wdxuexi.BuildConfig;
import com.soldenor.wdxuexi.R;

/**
 * 微信分享相关页面
 *
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI mAPI;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // mAPI stays null when the share switch is off, so a new intent is then ignored.
        if(null != mAPI) {
            mAPI.handleIntent(intent, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_wx_entry);
        if(BuildConfig.SWITCH_WX_SHARE==1){
            mAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            mAPI.handleIntent(getIntent(), this);
        }
    }



    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Clearing the flag first means it ends true only for an ERR_OK response of type
        // COMMAND_SENDMESSAGE_TO_WX. Any other response ends false.
        CMGlobal.mWxShareCallbackFlag = false;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {//分享成功
            //分享回调处理
            if(resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
                //微信分享成功后回调
                CMGlobal.mWxShareCallbackFlag = true;
            }
            finish();
        } else {//分享取消或错误
            if(resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
                //微信分享失败或取消后回调
                CMGlobal.mWxShareCallbackFlag = false;
            }
            finish();
        }

    }

}
