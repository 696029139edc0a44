/*
 * Drives three screens under Robolectric and checks what each leaves behind. The address screen
 * starts the machine-control screen with the typed address. The control screen opens its settings
 * screen for a result, and that result reloads the control screen's preview. The scan screen is
 * started through ZXing's IntentIntegrator, and its torch is read back from the live camera
 * parameters.
 */
package cn.com.zenvifen.nsh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.com.zenvifen.nsh.BuildConfig;
import cn.com.zenvifen.nsh.Constant;
import cn.com.zenvifen.nsh.Page;
import cn.com.zenvifen.nsh.R;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * WebInputActivity, the machine-control settings screen and the scan screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RemainingScreensTest {

    @Test
    public void typedAddressOpensMachineControlThereAndEmptyOneShowsTheHint() {
        // setup() runs the activity through create, start and resume, so its views are inflated
        // and the address field already holds its prefilled text.
        WebInputActivity input = Robolectric.buildActivity(WebInputActivity.class).setup().get();
        EditText url = input.findViewById(R.id.et_web_url);
        // The field starts prefilled, so a user who taps next without typing still gets an
        // address.
        assertEquals("http://192.168.1.109:8082/mob/", url.getText().toString());
        url.setText("http://127.0.0.1:8082/mob/");
        input.findViewById(R.id.btn_next).performClick();
        // Robolectric records the intent instead of starting the activity, so the test builds the
        // next screen from it by hand.
        Intent started = shadowOf(input).getNextStartedActivity();
        // The control screen reads the address from the intent, which the preview's last loaded
        // URL then shows.
        SewControlActivity control = Robolectric.buildActivity(SewControlActivity.class, started).setup().get();
        assertEquals("http://127.0.0.1:8082/mob/", shadowOf((WebView) control.findViewById(R.id.webview_dst_preview)).getLastLoadedUrl());

        // An empty field must stop the flow: the hint toast is shown and no intent is recorded, so
        // getNextStartedActivity gives null.
        url.setText("");
        input.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入网址", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(input).getNextStartedActivity());
    }

    @Test
    public void settingsOpenForResultGoBackThroughHistoryReloadAndRefreshThePreview() {
        SewControlActivity control = Robolectric.buildActivity(SewControlActivity.class).setup().get();
        // The helper must open the screen for a result; the request code passed in comes back
        // unchanged in the recorded intent.
        SewControlSettingActivity.startSelfActivity(control, 7);
        ShadowActivity.IntentForResult forResult = shadowOf(control).getNextStartedActivityForResult();
        assertEquals(7, forResult.requestCode);
        assertEquals(SewControlSettingActivity.class.getName(), forResult.intent.getComponent().getClassName());

        SewControlSettingActivity setting = Robolectric.buildActivity(SewControlSettingActivity.class, forResult.intent).setup().get();
        WebView page = setting.findViewById(R.id.webview_dst_setting);
        // Without an address in the intent, the settings page loads the build's base URL joined
        // with the settings path.
        assertEquals(BuildConfig.WEB_URL + Constant.WebPath.CONTROL_SETTING, shadowOf(page).getLastLoadedUrl());
        // Both web views must refuse mixed content, so an HTTPS page cannot pull in plain-HTTP
        // parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) control.findViewById(R.id.webview_dst_preview)).getSettings().getMixedContentMode());
        // The failure panel's reload button reloads the page in place, which is one reload on the
        // shadow.
        setting.findViewById(R.id.btn_failure_reload).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // Back follows the web history first: while the page can go back, the screen stays open
        // and only goBack is called.
        shadowOf(page).setCanGoBack(true);
        setting.findViewById(R.id.ibtn_back).performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(setting.isFinishing());
        // With no history left, the same back button finishes the screen.
        shadowOf(page).setCanGoBack(false);
        setting.findViewById(R.id.ibtn_back).performClick();
        assertTrue(setting.isFinishing());

        // Handing RESULT_OK to the control screen for the request it made is what makes it reload
        // its preview once.
        shadowOf(control).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf((WebView) control.findViewById(R.id.webview_dst_preview)).getReloadInvocations());
    }

    @Test
    public void scannerShowsTitleSwitchesTorchAndLeavesByToolbarBack() {
        // The capture screen opens the camera only with permission granted and a registered
        // back-facing camera; otherwise the barcode view has no camera to set parameters on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // createScanIntent builds the intent that IntentIntegrator would start, pointed at
        // ScannerActivity, without launching it.
        Intent intent = new IntentIntegrator(caller).setCaptureActivity(ScannerActivity.class).createScanIntent();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        // The toolbar title view must show the activity's own title.
        assertEquals(scanner.getTitle().toString(), ((TextView) scanner.findViewById(R.id.tv_title_actionbar)).getText().toString());

        DecoratedBarcodeView barcodeView = scanner.findViewById(R.id.zxing_barcode_scanner);
        // The first read seeds the camera with "off" and "torch" as its supported modes and sets
        // it to off, so the checkbox has a torch mode to switch to.
        assertEquals("off", flashMode(barcodeView, "off,torch"));
        CheckBox flash = scanner.findViewById(R.id.cb_flash_light);
        // Each click toggles the checkbox; the mode is read again with nothing seeded, so it
        // reflects only the click.
        flash.performClick();
        assertEquals("torch", flashMode(barcodeView, null));
        flash.performClick();
        assertEquals("off", flashMode(barcodeView, null));

        Toolbar toolbar = scanner.findViewById(R.id.toolbar_actionbar);
        // The toolbar's navigation button is an ImageButton child with no id of its own, so every
        // ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(scanner.isFinishing());
    }

    /** The opened camera's flash mode, read on the camera's thread; supported (if given) is set first. */
    private static String flashMode(DecoratedBarcodeView view, final String supported) {
        // A one-element array lets the lambda hand its result back, because a captured local has
        // to be effectively final.
        final String[] mode = {null};
        // The callback runs on the camera's thread; it returns the same parameters so that they
        // are applied, the seeded values included.
        view.getBarcodeView().changeCameraParameters(parameters -> {
            if (supported != null) {
                parameters.set("flash-mode-values", supported);
                parameters.setFlashMode("off");
            }
            mode[0] = parameters.getFlashMode();
            return parameters;
        });
        // The result is filled in on the other thread, so the caller waits until the callback has
        // stored a mode before returning it.
        Page.waitFor(() -> mode[0] != null);
        return mode[0];
    }
}
