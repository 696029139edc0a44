/*
 * Builds a WeChat PayReq from the page's prepay parameters plus the app id from the build config
 * and sends it through the given IWXAPI; if either argument is null it does nothing.
 */
package cn.com.zenvifen.nsh.sdk.xw;

import cn.com.zenvifen.nsh.BuildConfig;
import cn.com.zenvifen.nsh.model.HOpenPayArgs;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * 微信支付
 */
public class WxpayHelper {

    /**
     * 用页面传来的参数发起微信支付
     */
    public static void pay(IWXAPI api, HOpenPayArgs args) {
        if (api == null || args == null) {
            return;
        }
        PayReq req = new PayReq();
        req.appId = BuildConfig.WECHAT_APP_ID;
        req.partnerId = args.partnerId;
        req.prepayId = args.prepayId;
        req.nonceStr = args.nonceStr;
        req.timeStamp = args.timeStamp;
        // Fixed package value that WeChat app payment expects; it does not come from the page.
        req.packageValue = "Sign=WXPay";
        req.sign = args.sign;
        api.sendReq(req);
    }
}
