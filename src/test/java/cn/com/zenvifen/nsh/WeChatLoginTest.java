/*
 * Follows a WeChat login round trip through the app without WeChat installed. thirdLogin makes the
 * launcher start an intent aimed at WeChat's package, asking for the userinfo scope. The test then
 * builds WeChat's reply with the opensdk's own sender and gives it to WXEntryActivity, which
 * either starts WebActivity with the code or finishes without starting anything. In the success
 * case that intent goes to the same WebActivity through newIntent, so the code reaches the page
 * already open and no new page is made.
 */
package cn.com.zenvifen.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import cn.com.zenvifen.nsh.activity.WebActivity;
import cn.com.zenvifen.nsh.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * WeChat login: the page asks, WeChat gets the request, and WeChat's answer comes back through
 * wxapi.WXEntryActivity to WebActivity and on to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginGoesToWeChatAndItsCodeReachesThePage() {
        // Kept as a controller so this same activity instance can later receive the entry's intent
        // through newIntent.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        Page page = new Page((WebView) controller.get().findViewById(R.id.webView));
        page.callNative("thirdLogin", null);
        assertEquals(1, page.lastAnswer().optInt("retcode"));
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // The scope is read under the extra name the opensdk uses for a SendAuth request.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        // A successful answer with a code makes the entry finish and start WebActivity, with type
        // 1 and the code under wx_auth_code.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(BaseResp.ErrCode.ERR_OK, "081Kq4Ga1")).setup().get();
        assertTrue(entry.isFinishing());
        Intent toWeb = shadowOf(entry).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), toWeb.getComponent().getClassName());
        assertEquals(1, toWeb.getIntExtra("type", 0));
        assertEquals("081Kq4Ga1", toWeb.getStringExtra("wx_auth_code"));

        // The running activity passes the code on as a thirdLoginReturn call to the page, with the
        // code under args.code; it is read after Page.idle().
        controller.newIntent(toWeb);
        Page.idle();
        assertEquals("thirdLoginReturn", page.lastCallWeb().optString("functionName"));
        assertEquals("081Kq4Ga1", page.lastCallWeb().optJSONObject("args").optString("code"));
    }

    @Test
    public void aRefusedLoginOrAnIntentNotFromWeChatStartsNothing() {
        // A denied answer finishes the entry without starting WebActivity.
        WXEntryActivity refused = Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(BaseResp.ErrCode.ERR_AUTH_DENIED, null)).setup().get();
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());

        Intent forged = weChatAnswer(BaseResp.ErrCode.ERR_OK, "081Kq4Ga1");
        // Only the token key is removed from an otherwise successful answer, and that alone makes
        // the entry start nothing.
        forged.removeExtra("wx_token_key");
        WXEntryActivity notFromWeChat = Robolectric.buildActivity(WXEntryActivity.class, forged).setup().get();
        assertTrue(notFromWeChat.isFinishing());
        assertNull(shadowOf(notFromWeChat).getNextStartedActivity());
    }

    /** The intent WeChat sends to the app's entry, made by the opensdk's own message channel. */
    private Intent weChatAnswer(int errCode, String code) {
        // The response is filled as WeChat would fill it (result code, auth code and a fixed state
        // string), then written into a bundle.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "nsh_wechat_third_login";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token key is set on the bundle here; the second test removes it from the finished
        // intent.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The target class is the app's package name followed by the opensdk's default entry class
        // name, which leads to WXEntryActivity.
        args.targetClassName = app.getPackageName() + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME;
        // The content carries the app's WeChat app id, as a real reply does.
        args.content = "weixin://sendresp?appid=" + BuildConfig.WECHAT_APP_ID;
        args.bundle = bundle;
        args.launchMode = 0;
        // This context reports WeChat's package name, so the message looks as if it came from
        // WeChat, while the real application still does the starting.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return MMessageActV2.MM_ENTRY_PACKAGE_NAME;
            }
        }, args);
        // The intent that send started on the application is taken back from the shadow
        // application and returned, not delivered.
        return shadowOf(app).getNextStartedActivity();
    }
}
