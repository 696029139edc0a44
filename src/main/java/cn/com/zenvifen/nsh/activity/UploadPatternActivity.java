/*
 * Hosts the pattern-upload web page in a WebView and backs it with native file picking and a
 * JavaScript bridge. When the page opens a file input, onShowFileChooser keeps the WebView's
 * callback, checks runtime permissions and launches the camera, gallery or a general file picker.
 * The picked result comes back through onActivityResult, or through onRequestPermissionsResult
 * when permission is refused, and webFileChooserReturn hands it to the page once. MyWebViewClient
 * registers a "callNative" handler that saves an embroidery file or closes the screen, and keeps
 * the reply callback in mCallback for webJsCallback. Page loads toggle a progress dialog, and the
 * page title decides whether the failure panel shows.
 */
package cn.com.zenvifen.nsh.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import cn.com.zenvifen.nsh.BuildConfig;
import cn.com.zenvifen.nsh.Constant;
import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.helper.BottomChooseDialogHelper;
import cn.com.zenvifen.nsh.helper.ProgressDialogHelper;
import cn.com.zenvifen.nsh.manager.EmbroiderFileManager;
import cn.com.zenvifen.nsh.model.HSaveDstArgs;
import cn.com.zenvifen.nsh.model.WVJSCallbackRequest;
import cn.com.zenvifen.nsh.model.WVJSCallbackResponse;
import cn.com.zenvifen.nsh.utils.BuildProperties;
import cn.com.zenvifen.nsh.utils.WVJBWebViewClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;

public class UploadPatternActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared by loading, back navigation and the reload button.
     */
    private WebView webviewDstSetting;
    private ProgressDialogHelper progressDialogHelper;
    private LinearLayout llLoadFailure;
    /**
     * Pending file-chooser callback from the WebView. It is set when the page opens a chooser and
     * cleared by webFileChooserReturn after one delivery.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Permissions that must all be granted before the gallery or the general file picker is
     * opened.
     */
    String[] PER_PICK_VIDEO = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Permissions that must all be granted before the camera is launched to capture into app
     * storage.
     */
    String[] PER_TAKE_VIDEO = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Reply callback of the latest "callNative" request; webJsCallback answers it once and then
     * clears it.
     */
    private WVJBWebViewClient.WVJBResponseCallback mCallback;
    private WVJBWebViewClient webViewClient;
    /**
     * Name of the photo being captured: the current time in milliseconds plus ".jpg". It is kept
     * only in memory, together with imagePath, so that onActivityResult can locate the file.
     */
    private String mRandomPicName;
    private String imagePath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialogHelper = new ProgressDialogHelper();
        setContentView(R.layout.activity_upload_pattern);
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        webviewDstSetting = findViewById(R.id.webview_dst_setting);
        llLoadFailure = findViewById(R.id.ll_load_failure);
        findViewById(R.id.btn_failure_reload).setOnClickListener(this);
        // This must run before loadUrl so that JavaScript, the chrome client and the bridge client
        // are in place for the first page.
        webSetting();
        // The page address is the build's web base URL joined with the upload-pattern path.
        webviewDstSetting.loadUrl(BuildConfig.WEB_URL + Constant.WebPath.UPLOAD_PATTERN);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                //点击后退按钮,让WebView后退一页(也可以覆写Activity的onKeyDown方法)
                onBackPressed();
                break;
            // The failure panel's reload button; onReceivedTitle hides the panel again once the
            // reloaded page has a normal title.
            case R.id.btn_failure_reload:
                if (webviewDstSetting != null) {
                    webviewDstSetting.reload();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history; the activity closes only when there is no page
        // to return to.
        if (webviewDstSetting.canGoBack()) {
            webviewDstSetting.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void webSetting() {
        WebSettings webSettings = webviewDstSetting.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        //允许获取位置
        webSettings.setGeolocationEnabled(true);
        // Geolocation data is stored in the private app directory "nsh_db", which getDir creates
        // if needed.
        webSettings.setGeolocationDatabasePath(getApplicationContext().getDir("nsh_db", Context.MODE_PRIVATE).getPath());
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTP resources inside an HTTPS page are refused.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        webSettings.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true


        // The whole user agent is replaced by BuildProperties' device info string, so the page
        // never sees the default WebView agent.
        webSettings.setUserAgentString(BuildProperties.getDeviceInfo());
        webviewDstSetting.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes.length > 0) {
                    if (acceptTypes[0].contains("image/*")) {
                        uploadMessageAboveL = filePathCallback;
                        BottomChooseDialogHelper bottomChooseDialogHelper = new BottomChooseDialogHelper(UploadPatternActivity.this);
                        bottomChooseDialogHelper.addBtn("拍照", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // isTakeImageAllow launches the camera itself when every
                                // permission is held. Only on false is a request made, and the
                                // user's answer continues in onRequestPermissionsResult.
                                if (!isTakeImageAllow()) {
                                    requestTakeImage();
                                }
                            }
                        });
                        bottomChooseDialogHelper.addBtn("从手机相册选取", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isPickImageAllow()) {
                                    requestPickImage();
                                }
                            }
                        });
                        bottomChooseDialogHelper.setCancelClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling the sheet answers the page with null, so its pending
                                // chooser is released.
                                webFileChooserReturn(null);
                            }
                        }).hasCancelBtn(true).show();
                    } else {
                        uploadMessageAboveL = filePathCallback;
                        // When permission is already held, this check opens the picker itself;
                        // otherwise the request result decides.
                        if (!isPickDstFileAllow()) {
                            requestPickDstFile();
                        }
                    }
                } else {
                    return false;
                }
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The failure panel shows only when the title contains the error-page text; an
                // empty or any other title hides it.
                if (!TextUtils.isEmpty(title) && title.contains("网页无法打开")) {
                    llLoadFailure.setVisibility(View.VISIBLE);
                } else {
                    llLoadFailure.setVisibility(View.GONE);
                }
            }
        });

        // MyWebViewClient registers the bridge handler in its constructor, so the bridge is ready
        // as soon as the client is installed.
        webViewClient = new MyWebViewClient(webviewDstSetting);
        webViewClient.enableLogging();
        webviewDstSetting.setWebViewClient(webViewClient);
    }

    /**
     * Checks each permission in order and returns false at the first one not granted, without
     * launching anything. When all are granted, it opens the file picker and returns true.
     */
    private boolean isPickDstFileAllow() {
        if (PER_PICK_VIDEO.length > 0) {
            for (String perMission : PER_PICK_VIDEO) {
                if (PermissionChecker.checkSelfPermission(this, perMission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        pickDstFile();
        return true;
    }

    /**
     * Works like isPickDstFileAllow, but for the camera permissions, and it starts the capture
     * when they are all granted.
     */
    private boolean isTakeImageAllow() {
        if (PER_TAKE_VIDEO.length > 0) {
            for (String perMission : PER_TAKE_VIDEO) {
                if (PermissionChecker.checkSelfPermission(this, perMission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        takeImage();
        return true;
    }

    private void requestPickDstFile() {
        ActivityCompat.requestPermissions(this, PER_PICK_VIDEO, Constant.PerReqCode.PICK_DST_FILE);
    }

    private void requestTakeImage() {
        ActivityCompat.requestPermissions(this, PER_TAKE_VIDEO, Constant.PerReqCode.TAKE_IMAGE);
    }

    private void requestPickImage() {
        ActivityCompat.requestPermissions(this, PER_PICK_VIDEO, Constant.PerReqCode.PICK_IMAGE);
    }

    /**
     * Delivers a result to the pending chooser, where null means cancelled. The callback is then
     * cleared so that a later result cannot reach it again; with nothing pending, this does
     * nothing.
     */
    private void webFileChooserReturn(Uri[] result) {
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(result);
            uploadMessageAboveL = null;
        }
    }

    /**
     * Works like isPickDstFileAllow, but opens the image gallery instead.
     */
    private boolean isPickImageAllow() {
        if (PER_PICK_VIDEO.length > 0) {
            for (String perMission : PER_PICK_VIDEO) {
                if (PermissionChecker.checkSelfPermission(this, perMission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        pickImage();
        return true;
    }

    private void pickDstFile() {
        Intent intent = new Intent();
        // Any MIME type is accepted, and CATEGORY_OPENABLE limits the results to content that can
        // be opened as a stream.
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "选取文件"), Constant.ActReqCode.PICK_DST_FILE);
    }


    private void pickImage() {
        Intent intent = new Intent();
        // Only images are offered; the result is read in the PICK_IMAGE branch of
        // onActivityResult.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "从手机相册选取"), Constant.ActReqCode.PICK_IMAGE);
    }

    private void takeImage() {
        File mImageFile;
        // The photo goes into the app-specific Pictures directory, which is created if it is
        // missing.
        File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The directory and file name are stored in fields because onActivityResult rebuilds the
        // file from them to check that the capture happened.
        imagePath = file.getAbsolutePath();
        mRandomPicName = System.currentTimeMillis() + ".jpg";
        mImageFile = new File(imagePath, mRandomPicName);
        // The camera writes through a FileProvider content URI whose authority is formatted from
        // the package name. The write-grant flag lets the camera app write to that URI.
        Uri uri = FileProvider.getUriForFile(this, getString(R.string.format_file_provider_authorities, getApplicationContext().getPackageName()), mImageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, Constant.ActReqCode.TAKE_IMAGE);
    }

    /**
     * Sends the response to the latest bridge callback, then clears it so it is answered only
     * once; it does nothing if no callback is pending.
     */
    private void webJsCallback(WVJSCallbackResponse jsCallbackResponse) {
        if (mCallback != null) {
            mCallback.callback(jsCallbackResponse);
            mCallback = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constant.ActReqCode.PICK_VIDEO:
            case Constant.ActReqCode.TAKE_VIDEO:
            case Constant.ActReqCode.PICK_DST_FILE:
                // The general picker yields a single URI from getData.
                if (resultCode == RESULT_OK && data != null) {
                    Uri result = data.getData();
                    webFileChooserReturn(new Uri[]{result});
                } else {
                    webFileChooserReturn(null);
                }
                break;
            case Constant.ActReqCode.PICK_IMAGE:
                // For a gallery result, clip data, when present, gives one URI per item. A
                // non-null data string then replaces that list with a one-element array. For
                // example, two clip items plus a data string return one URI.
                if (resultCode == RESULT_OK && data != null) {
                    String dataString = data.getDataString();
                    Uri[] results = null;
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (null != dataString) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                    webFileChooserReturn(results);
                } else {
                    webFileChooserReturn(null);
                }
                break;
            case Constant.ActReqCode.TAKE_IMAGE:
                // 界面被重建后拍照路径已丢失
                if (resultCode == RESULT_OK && mRandomPicName != null) {
                    Uri[] results = null;
                    File mImageFile;
                    mImageFile = new File(imagePath, mRandomPicName);
                    // A URI is returned only if the camera actually wrote the file; otherwise
                    // results stays null and the page sees a cancel.
                    if (mImageFile.exists()) {
                        Uri result = FileProvider.getUriForFile(this, getString(R.string.format_file_provider_authorities, getApplicationContext().getPackageName()), mImageFile);
                        if (null != result) {
                            results = new Uri[]{result};
                        }
                    }
                    webFileChooserReturn(results);
                } else {
                    webFileChooserReturn(null);
                }
                break;
            // 扫码结果
            case IntentIntegrator.REQUEST_CODE:
                // For a scan that succeeds with content, the page receives code 1 and the scanned
                // text. For a cancelled scan, it receives code -2 with null.
                if (resultCode == Activity.RESULT_OK) {
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null && result.getContents() != null) {
                        String scanResult = result.getContents();
                        webJsCallback(new WVJSCallbackResponse<>(1, scanResult));
                    }
                } else {
                    webJsCallback(new WVJSCallbackResponse<>(-2, null));
                }
                break;
            default:
                // Request codes not handled here are passed to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rather than reading grantResults, each branch re-runs its permission check, which
        // launches the action if permission is now held. Otherwise the pending chooser is released
        // with null.
        switch (requestCode) {
            case Constant.PerReqCode.PICK_IMAGE:
                if (!isPickImageAllow()) {
                    Toast.makeText(this, "选择相片失败，缺少权限!", Toast.LENGTH_SHORT).show();
                    webFileChooserReturn(null);
                }
                break;
            case Constant.PerReqCode.TAKE_IMAGE:
                if (!isTakeImageAllow()) {
                    Toast.makeText(this, "拍照失败，缺少权限!", Toast.LENGTH_SHORT).show();
                    webFileChooserReturn(null);
                }
                break;
            case Constant.PerReqCode.PICK_DST_FILE:
                // A refused file-picker permission releases the chooser without a toast.
                if (!isPickDstFileAllow()) {
                    webFileChooserReturn(null);
                }
                break;
            default:

                break;
        }
    }

    /**
     * The bridge-enabled client: it registers the "callNative" handler and shows the progress
     * dialog while a page loads.
     */
    class MyWebViewClient extends WVJBWebViewClient {

        public MyWebViewClient(WebView webView) {
            super(webView);
            this.enableLogging();
            this.registerHandler("callNative", new WVJBHandler() {
                @Override
                public void request(Object data, WVJBResponseCallback callback) {
                    // The bridge payload is treated as a JSON string; an empty one is answered
                    // immediately with null and is not stored.
                    String jsonString = data.toString();
                    System.out.println(">>>>>> request: " + jsonString);
                    if (TextUtils.isEmpty(jsonString)) {
                        callback.callback(null);
                        return;
                    }
                    // The callback is stored before dispatch so that webJsCallback can answer it
                    // later.
                    mCallback = callback;
                    String functionName = WVJSCallbackRequest.getFunctionName(jsonString);
                    //保存刺绣
                    if (TextUtils.equals(functionName, "saveDst")) {
                        // The arguments are parsed into HSaveDstArgs, and the result of
                        // saveEmbroider decides between a success toast with finish and a failure
                        // toast.
                        WVJSCallbackRequest<HSaveDstArgs> callbackRequest = new WVJSCallbackRequest<>(jsonString, HSaveDstArgs.class);
                        System.out.println(">>>> 解析：" + callbackRequest.args.dstName + "|" + callbackRequest.args.previewImageBase64);
                        if (EmbroiderFileManager.getInstance().saveEmbroider(callbackRequest.args)) {
                            Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                            // Result code 10001 tells the calling activity that an embroidery was
                            // saved.
                            setResult(10001);
                            UploadPatternActivity.this.finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    } else if (TextUtils.equals(functionName, "goBack")) {
                        //返回
                        UploadPatternActivity.this.finish();
                        webJsCallback(new WVJSCallbackResponse<>(1, null));
                    }
                }
            });

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The dialog is shown at every page start and dismissed in onPageFinished.
            progressDialogHelper.show(UploadPatternActivity.this, null, true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressDialogHelper.dismiss();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // "tel:" links open the dialer with that URI, and returning true keeps the WebView
            // from loading them.
            if (request != null && request.getUrl().toString().startsWith("tel:")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(request.getUrl());
                startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
