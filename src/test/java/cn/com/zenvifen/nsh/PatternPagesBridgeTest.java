/*
 * Drives the bridges of the upload page and the preview page through Page, which plays the web
 * side. Each test builds the activity, wraps its WebView, and sends callNative requests. It then
 * checks what the activity does and the retcode it answers with. Every call made here, including
 * the failed upload, is answered with retcode 1, and goBack finishes the activity.
 */
package cn.com.zenvifen.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.zenvifen.nsh.activity.SewControlActivity;
import cn.com.zenvifen.nsh.activity.UploadPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The bridge of the upload page and of machine control's preview page.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternPagesBridgeTest {

    @Test
    public void uploadPageGoBackFinishes() {
        // setup takes the activity through create, start and resume, so the WebView and its bridge
        // exist before Page fires onPageFinished.
        Activity activity = Robolectric.buildActivity(UploadPatternActivity.class).setup().get();
        Page page = new Page((WebView) activity.findViewById(R.id.webview_dst_setting));
        page.callNative("goBack", null);
        assertTrue(activity.isFinishing());
        assertEquals(1, page.lastAnswer().optInt("retcode"));
    }

    @Test
    public void previewPageUpdatesTheCountsOrToastsAFailedUploadAndGoesBack() {
        Activity activity = Robolectric.buildActivity(SewControlActivity.class).setup().get();
        Page page = new Page((WebView) activity.findViewById(R.id.webview_dst_preview));
        // An uploadDstSuccess of -1 takes the failure branch: the activity toasts the
        // dst_upload_failed text, yet the page is still answered with retcode 1.
        page.callNative("updateDstFileInfo", "{\"uploadDstSuccess\":-1}");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dst_upload_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, page.lastAnswer().optInt("retcode"));

        // With uploadDstSuccess at 1, the counts from the args become the maximum labels:
        // stitchesCount 1200 gives "1200" and colorCount 3 gives "3".
        page.callNative("updateDstFileInfo", "{\"uploadDstSuccess\":1,\"stitchesCount\":1200,\"colorCount\":3,"
                + "\"colorList\":[400,800,1200],\"byteList\":[1,2,3]}");
        assertEquals("1200", ((TextView) activity.findViewById(R.id.tv_stitch_num_max)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_color_num_max)).getText().toString());
        assertEquals(1, page.lastAnswer().optInt("retcode"));

        page.callNative("goBack", null);
        assertTrue(activity.isFinishing());
        assertEquals(1, page.lastAnswer().optInt("retcode"));
    }
}
