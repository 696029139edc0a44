/*
 * Drives SelectDstActivity through calls from its web page and checks what the activity hands back
 * to whoever started it. Each scenario calls open() again, so it gets a new activity and a new
 * Page wrapper around that activity's web view. The activity and page fields are replaced each
 * time, not reset. The first test covers the ways the screen finishes. The second covers the
 * storage-permission round trip behind the share function.
 */
package cn.com.zenvifen.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import cn.com.zenvifen.nsh.activity.SelectDstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The design page that picks a pattern for its caller, and where its code differs from
 * WebActivity's.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDstActivityTest {

    private SelectDstActivity activity;
    private Page page;

    /**
     * setup() runs the activity through create, start and resume before its web view is wrapped;
     * activity and page stay null until this runs, so every scenario must call it first.
     */
    private void open() {
        activity = Robolectric.buildActivity(SelectDstActivity.class).setup().get();
        page = new Page((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void uploadDstHandsTheAddressToTheCallerOrCancels() {
        open();
        // The design page loads the web app address with a from=app fragment query, while the
        // launcher screen in StartAppTest loads the bare address.
        assertEquals(BuildConfig.WEB_URL + "#/home/design?from=app", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // A dstUrl in the arguments sets RESULT_OK, puts the address under the dst_url extra and
        // finishes; the page is still answered with retcode 1.
        page.callNative("uploadDst", "{\"dstUrl\":\"http://127.0.0.1:9099/dst/rose.dst\"}");
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("http://127.0.0.1:9099/dst/rose.dst", shadow.getResultIntent().getStringExtra("dst_url"));
        assertEquals(1, page.lastAnswer().optInt("retcode"));

        open();
        // With no dstUrl the activity still finishes, but with the same RESULT_CANCELED that
        // goBack and the back key give.
        page.callNative("uploadDst", "{}");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        open();
        page.callNative("goBack", null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(1, page.lastAnswer().optInt("retcode"));

        open();
        // No history entries are pushed on this web view, and the back key finishes the activity
        // with a cancel.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void shareRunsOnceStorageIsGrantedOrToastsARefusal() {
        // The two permissions are listed in the same order as the result arrays passed with them
        // below.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        open();
        page.callNative("share", "{\"url\":\"http://127.0.0.1:9099/p/7\",\"title\":\"作品\",\"type\":3}");
        // Without storage permission, share first requests it under request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("分享失败，缺少权限!", ShadowToast.getTextOfLatestToast());
        // A refusal only shows the toast; the page gets no answer at all in this case.
        assertNull(page.lastAnswer());

        // The shadow application is granted both permissions too, so the permission state agrees
        // with the granted results passed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With no sharing app installed, the share toasts the plain failure text yet still answers
        // the page with retcode 1; both are checked only after Page.idle().
        Page.idle();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, page.lastAnswer().optInt("retcode"));
    }
}
