/*
 * Receives the results the WeChat open SDK delivers. Each intent, whether it comes at creation or
 * is delivered again, goes to IWXAPI.handleIntent with this activity as the handler. A successful
 * SendAuth response passes its auth code to WebActivity, typed as WX_AUTH. Every request, every
 * response and every intent the SDK does not handle closes this activity.
 */
package cn.com.zenvifen.nsh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.zenvifen.nsh.BuildConfig;
import cn.com.zenvifen.nsh.Constant;
import cn.com.zenvifen.nsh.activity.WebActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录回调，授权成功后把 code 交给 WebActivity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return this newest one and not
        // the intent that first started the activity.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only an auth response with ERR_OK is forwarded; cancelled or denied auth, and every
        // other response type, fall through to finish.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra(Constant.ArgParam.INT_TYPE, Constant.WebOpType.WX_AUTH);
            intent.putExtra(Constant.ArgParam.STR_WX_AUTH_CODE, ((SendAuth.Resp) baseResp).code);
            // If a WebActivity is already in the task, the activities above it are cleared and
            // that instance gets the code through onNewIntent, so no second copy is created.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }
}
