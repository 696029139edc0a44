/*
 * Calls each bridge function of the launcher WebActivity by name through the Page wrapper. It
 * checks both what the activity does natively and what it answers the page. A new activity and
 * page are built before every test, so answers and started intents never leak from one test to the
 * next. Answers are JSON objects with a retcode: these tests see 1 for success, -1 for an unknown
 * function or payType, and -2 for a cancelled scan. Results that come back later are checked only
 * after Page.idle() or Page.waitFor.
 */
package cn.com.zenvifen.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import cn.com.zenvifen.nsh.activity.PatternGalleryActivity;
import cn.com.zenvifen.nsh.activity.ScannerActivity;
import cn.com.zenvifen.nsh.activity.WebActivity;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.igexin.sdk.PushManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher page's bridge functions, each called the way the page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityBridgeTest {

    private ActivityController<WebActivity> controller;
    private WebActivity activity;
    private Page page;

    @Before
    public void openThePage() {
        // setup() runs create, start and resume; the controller is kept so the pay test can pause
        // and resume this same activity.
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        activity = controller.get();
        page = new Page((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void openScanStartsTheScannerAndReturnsItsResultOrCancel() {
        // openScan starts ScannerActivity for a result under the zxing integrator's request code,
        // and the page is answered from that result.
        page.callNative("openScan", null);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // An OK result with the scan extra is answered with retcode 1 and the scanned text under
        // obj.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "http://127.0.0.1:9099/v/1"));
        Page.idle();
        assertEquals(1, page.lastAnswer().optInt("retcode"));
        assertEquals("http://127.0.0.1:9099/v/1", page.lastAnswer().optString("obj"));

        page.callNative("openScan", null);
        scan = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled scan needs no result data and is answered with retcode -2.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        Page.idle();
        assertEquals(-2, page.lastAnswer().optInt("retcode"));
    }

    @Test
    public void openPayPaysWithAlipayOrWeChatThenTheUnpaidPageQueries() {
        // payType 1 pays with the orderInfo string through Alipay. The page is answered at once,
        // and a queryPay call to the page follows later, so the test waits for it.
        page.callNative("openPay", "{\"payType\":1,\"orderInfo\":\"app_id=1&biz_content=x&sign=s\"}");
        assertEquals(1, page.lastAnswer().optInt("retcode"));
        Page.waitFor(() -> page.lastCallWeb() != null);
        assertEquals("queryPay", page.lastCallWeb().optString("functionName"));

        // a phone with WeChat: its pay entry is named in its metadata
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        // Installing this package lets the opensdk find the pay entry named in its metadata, so
        // the pay request is started as an intent to that class.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // payType 2 puts each JSON field into the opensdk's pay request extras. The package value
        // does not come from the page; it is always Sign=WXPay.
        page.callNative("openPay", "{\"payType\":2,\"partnerId\":\"1900000109\",\"prepayId\":\"wx201410272009395522657a690389285100\","
                + "\"nonceStr\":\"5K8264ILTKCH16CQ\",\"timeStamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}");
        assertEquals(1, page.lastAnswer().optInt("retcode"));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm.PayEntry", pay.getComponent().getClassName());
        assertEquals("1900000109", pay.getStringExtra("_wxapi_payreq_partnerid"));
        assertEquals("wx201410272009395522657a690389285100", pay.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals("5K8264ILTKCH16CQ", pay.getStringExtra("_wxapi_payreq_noncestr"));
        assertEquals("1412000000", pay.getStringExtra("_wxapi_payreq_timestamp"));
        assertEquals("Sign=WXPay", pay.getStringExtra("_wxapi_payreq_packagevalue"));
        assertEquals("C380BEC2BFD727A4B6845133519F3AD6", pay.getStringExtra("_wxapi_payreq_sign"));
        // While the payment is away in WeChat, no queryPay has reached the page.
        assertNull(page.lastCallWeb());
        // Only after the activity is paused and resumed, as when the user comes back from WeChat,
        // does queryPay reach the page.
        controller.pause().resume();
        Page.idle();
        assertEquals("queryPay", page.lastCallWeb().optString("functionName"));

        // Any other payType is refused with retcode -1.
        page.callNative("openPay", "{\"payType\":3}");
        assertEquals(-1, page.lastAnswer().optInt("retcode"));
    }

    @Test
    public void versionAndPushInfoAnswerTheAppsValues() throws Exception {
        // getVersionInfo answers build 53, version 1.0.11 and source 1 for this build.
        page.callNative("getVersionInfo", null);
        JSONObject version = page.lastAnswer().getJSONObject("obj");
        assertEquals(1, page.lastAnswer().optInt("retcode"));
        assertEquals(53, version.getInt("build"));
        assertEquals("1.0.11", version.getString("version"));
        assertEquals(1, version.getInt("source"));

        page.callNative("getPushInfo", null);
        JSONObject push = page.lastAnswer().getJSONObject("obj");
        // The client id comes from the push SDK's manager for the application and must not be
        // empty; getPushInfo answers that same id with pushWay getui.
        String clientId = PushManager.getInstance().getClientid(RuntimeEnvironment.getApplication());
        assertFalse(clientId.isEmpty());
        assertEquals(clientId, push.getString("pushId"));
        assertEquals("getui", push.getString("pushWay"));
    }

    @Test
    public void sewControlOpensTheGalleryGoBackFinishesAndAnUnknownNameIsRefused() {
        // A function name the bridge does not know is answered with retcode -1.
        page.callNative("nosuchFunction", null);
        assertEquals(-1, page.lastAnswer().optInt("retcode"));

        // sewControl starts PatternGalleryActivity and answers retcode 1.
        page.callNative("sewControl", null);
        assertEquals(PatternGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, page.lastAnswer().optInt("retcode"));

        // goBack finishes the activity and still answers the page with retcode 1.
        page.callNative("goBack", null);
        assertTrue(activity.isFinishing());
        assertEquals(1, page.lastAnswer().optInt("retcode"));
    }

    @Test
    public void shareAsksForStorageThenSharesAndAnswersThePage() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // The same arguments are reused below with only the type changed.
        String args = "{\"url\":\"http://127.0.0.1:9099/p/7\",\"title\":\"作品\",\"desc\":\"看看\",\"type\":1}";
        page.callNative("share", args);
        // Without storage permission, share requests it under code 1 and gives the page no answer
        // yet.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(page.lastAnswer());
        // A refusal shows the missing-permission toast.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("分享失败，缺少权限!", ShadowToast.getTextOfLatestToast());

        // granted: shares at once; this phone has neither WeChat nor QQ
        Application app = RuntimeEnvironment.getApplication();
        // A grant made in the shadow application before the call is seen by the next share. With
        // no sharing app installed, it toasts the plain failure yet still answers retcode 1.
        shadowOf(app).grantPermissions(storage);
        page.callNative("share", args.replace("\"type\":1", "\"type\":2"));
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, page.lastAnswer().optInt("retcode"));
    }
}
