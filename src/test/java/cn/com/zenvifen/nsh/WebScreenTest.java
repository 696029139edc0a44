/*
 * Checks what WebActivity and UploadPatternActivity do around their web pages, outside the bridge:
 * the progress dialog and failure panel, back-key history, dial links, full-screen video, the
 * pages' file inputs and downloads. Each file input is driven by calling the chrome client's
 * onShowFileChooser with pageCallback, which records every array a screen hands back in pageGot,
 * including null for a refusal or a cancel. askFile reads the rows of the bottom choice dialog and
 * choose taps one. The intent started for a result is then answered with receiveResult, as the
 * camera, album or file picker would answer it.
 */
package cn.com.zenvifen.nsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.zenvifen.nsh.activity.UploadPatternActivity;
import cn.com.zenvifen.nsh.activity.WebActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * What the web screens do around their pages: failure panel, reload, history, phone links,
 * full-screen video, file choosers and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each value pageCallback gets is appended, so the list's size counts the answers and a null
     * entry marks an answer of nothing.
     */
    private final List<Uri[]> pageGot = new ArrayList<>();
    private final ValueCallback<Uri[]> pageCallback = new ValueCallback<Uri[]>() {
        @Override
        public void onReceiveValue(Uri[] value) {
            pageGot.add(value);
        }
    };

    @Before
    public void setUp() {
        Page.forgetFileProviderRoots();
    }

    @Test
    public void failurePanelReloadHistoryAndPhoneLinks() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        View failure = activity.findViewById(R.id.ll_load_failure);
        // The client's page callbacks are called directly, without a real load: the start shows
        // the progress dialog and the finish dismisses it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, BuildConfig.WEB_URL, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BuildConfig.WEB_URL);
        assertFalse(progress.isShowing());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The failure panel follows the page title: a "page can't be opened" title shows it, and
        // the site's own title hides it again.
        chrome.onReceivedTitle(webView, "网页无法打开 - 127.0.0.1");
        assertEquals(View.VISIBLE, failure.getVisibility());
        // The reload button reloads the web view exactly once.
        activity.findViewById(R.id.btn_failure_reload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        chrome.onReceivedTitle(webView, "缝绣之家");
        assertEquals(View.GONE, failure.getVisibility());

        // With two history entries, the first back press goes back in the page and keeps the
        // activity; the second finishes it.
        shadowOf(webView).pushEntryToHistory(BuildConfig.WEB_URL);
        shadowOf(webView).pushEntryToHistory(BuildConfig.WEB_URL + "/#/my");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The client takes over a tel: link and returns true, starting a dial intent with the same
        // address instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("tel:4008001234")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
    }

    @Test
    public void fullScreenVideoTakesTheScreenAndGivesItBack() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ViewGroup frame = activity.findViewById(R.id.mFrameLayout);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        // Counts calls to onCustomViewHidden; it is a one-element array so the anonymous callback
        // can change it.
        final int[] hidden = {0};
        // Showing the video moves its view into the frame layout, hides the web view and turns the
        // screen to landscape.
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0]++;
            }
        });
        assertEquals(frame, video.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Hiding it takes the view out of the frame, shows the web view again, calls the callback
        // exactly once and sets portrait.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void imageChooserTakesOrPicksAPhotoForThePage() throws Exception {
        // The permissions are granted before the activity is built, so tapping a row starts its
        // intent directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // An image type offers two rows, take a photo and pick from the album, in that order.
        assertEquals(Arrays.asList("拍照", "从手机相册选取"), askFile(activity, R.id.webView, "image/*"));
        ShadowActivity.IntentForResult camera = choose("拍照", activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera runs under request code 5 and writes to the EXTRA_OUTPUT uri that the screen
        // chose.
        assertEquals(5, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo file is created in the app's external pictures folder under the uri's last
        // segment, as the camera would. The OK result carries no data, and the page gets the
        // EXTRA_OUTPUT uri itself.
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()).createNewFile());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, pageGot.get(0));

        askFile(activity, R.id.webView, "image/*");
        ShadowActivity.IntentForResult gallery = choose("从手机相册选取", activity);
        // The album row runs under request code 4 and wraps an image GET_CONTENT intent under
        // EXTRA_INTENT, the way a chooser intent does.
        assertEquals(4, gallery.requestCode);
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        // A picked file comes back as the result's data uri and is handed to the page as a
        // one-element array.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, pageGot.get(1));

        // the upload screen is made anew while the camera is open: its new page asked for nothing
        ActivityController<UploadPatternActivity> upload = Robolectric.buildActivity(UploadPatternActivity.class).setup();
        askFile(upload.get(), R.id.webview_dst_setting, "image/*");
        ShadowActivity.IntentForResult shot = choose("拍照", upload.get());
        assertEquals(5, shot.requestCode);
        // The camera result reaches the recreated instance, and pageCallback gets no third value.
        upload.recreate();
        shadowOf(upload.get()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(2, pageGot.size());
    }

    @Test
    public void videoChooserRecordsForThePageOrGivesNothingWhenRefusedOrCancelled() {
        String[] cameraAndStorage = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // A video type offers a record row and an album row.
        assertEquals(Arrays.asList("录像", "从相册中选取"), askFile(activity, R.id.webView, "video/*"));
        choose("录像", activity);
        // Without camera and storage permission, the record row asks for them under request code
        // 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A refusal shows the recording toast and answers the page with null.
        activity.onRequestPermissionsResult(3, cameraAndStorage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("录像失败，缺少权限!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pageGot.size());
        assertNull(pageGot.get(0));

        // After the grant, recording starts VIDEO_CAPTURE under the same code 3, and the page gets
        // the uri from the result's data.
        shadowOf(app).grantPermissions(cameraAndStorage);
        askFile(activity, R.id.webView, "video/*");
        ShadowActivity.IntentForResult record = choose("录像", activity);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        assertEquals(3, record.requestCode);
        Uri video = Uri.parse("content://media/external/video/media/3");
        shadowOf(activity).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[]{video}, pageGot.get(1));

        askFile(activity, R.id.webView, "video/*");
        // Cancelling the dialog also answers the page with null, which makes a third entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals(3, pageGot.size());
        assertNull(pageGot.get(2));
    }

    @Test
    public void otherTypesPickAFileAndTheUploadPageHasNoVideoChoice() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // A type that is neither image nor video skips the dialog and starts a file picker for any
        // type at once, under request code 6.
        askFile(activity, R.id.webView, ".dst");
        ShadowActivity.IntentForResult file = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6, file.requestCode);
        assertEquals("*/*", ((Intent) file.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri dst = Uri.parse("content://com.android.providers.downloads.documents/document/5");
        shadowOf(activity).receiveResult(file.intent, Activity.RESULT_OK, new Intent().setData(dst));
        assertArrayEquals(new Uri[]{dst}, pageGot.get(0));

        UploadPatternActivity upload = Robolectric.buildActivity(UploadPatternActivity.class).setup().get();
        // On the upload screen a video type also goes straight to the file picker under code 6,
        // with no record row.
        askFile(upload, R.id.webview_dst_setting, "video/*");
        assertEquals(6, shadowOf(upload).getNextStartedActivityForResult().requestCode);
        // With read permission denied, the picker first asks for it under the same code 6, and a
        // refusal answers the page with null.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        askFile(upload, R.id.webview_dst_setting, ".dst");
        assertEquals(6, shadowOf(upload).getLastRequestedPermission().requestCode);
        upload.onRequestPermissionsResult(6, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(2, pageGot.size());
        assertNull(pageGot.get(1));
    }

    @Test
    public void pageDownloadGoesToTheDownloadManagerAndItsCompletionIsShown() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        String url = "http://127.0.0.1:9099/files/rose.dst";
        // A download started by the page is handed to the DownloadManager with the page's url, and
        // its destination ends in the public downloads folder with the name rose.dst.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "ua", "attachment; filename=\"rose.dst\"", "application/octet-stream", 2048);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = shadowOf(manager);
        assertEquals(1, shadowManager.getRequestCount());
        // onDownloadStart returns no id, so the request's id is read back from a query of the
        // manager.
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowManager.getRequest(id));
        assertEquals(url, request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith(Environment.DIRECTORY_DOWNLOADS + "/rose.dst"));

        // A completion broadcast while the download's status is not yet successful shows no
        // success toast. The same broadcast after the status is set to successful does show it. So
        // the toast follows the download's status, not the broadcast alone.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.sendBroadcast(complete);
        Page.idle();
        assertFalse(ShadowToast.showedToast(app.getString(R.string.download_success)));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(complete);
        Page.idle();
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
    }

    /** The page's file input asks for a file of this type; answers the rows of the dialog shown, if any. */
    private List<String> askFile(Activity activity, int webViewId, final String type) {
        WebView webView = activity.findViewById(webViewId);
        // onShowFileChooser must return true, which tells the web view the screen will answer the
        // callback. Only the accept type changes between calls; capture is off, and no title, file
        // name hint or intent is given.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, pageCallback, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{type};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        }));
        // The latest dialog can be one dismissed earlier, so rows are read only from a dialog that
        // is still showing; otherwise the list stays empty, as for types that go straight to a
        // picker.
        Page.idle();
        List<String> rows = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            RecyclerView list = dialog.findViewById(R.id.rv_bottom_choose);
            // Only the RecyclerView's laid-out children are read, so a row not laid out would be
            // missed.
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return rows;
    }

    /** Taps a row of the bottom dialog; answers what that started for a result. */
    private ShadowActivity.IntentForResult choose(String row, Activity activity) {
        // Every row whose text matches is tapped; if none matches, nothing is tapped.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_bottom_choose);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = (TextView) list.getChildAt(i);
            if (row.equals(item.getText().toString())) {
                item.performClick();
            }
        }
        Page.idle();
        // This is null when the tap started nothing for a result, as when it asked for permissions
        // instead.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static WebResourceRequest request(final String url) {
        // A main-frame GET with a user gesture and no headers, which is all
        // shouldOverrideUrlLoading reads here.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
