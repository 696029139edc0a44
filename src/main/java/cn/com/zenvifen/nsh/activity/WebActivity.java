/*
 * Hosts the app's web front end in a WebView and links it to native features. The page sends
 * requests to the "callNative" handler. MyWebViewClient dispatches each request by function name
 * and keeps its callback in mCallback, and webJsCallback answers that callback once. Events that
 * finish later, such as login codes, payment returns, saves and downloads, are pushed back to the
 * page through its "callWeb" handler. File inputs take a separate path: onShowFileChooser stores
 * the WebView's callback, a permission check either launches a picker or the camera or asks for
 * permissions, and onActivityResult or onRequestPermissionsResult returns the outcome through
 * webFileChooserReturn.
 */
package cn.com.zenvifen.nsh.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import cn.com.zenvifen.nsh.BuildConfig;
import cn.com.zenvifen.nsh.Constant;
import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.dialog.DownloadDialog;
import cn.com.zenvifen.nsh.helper.BottomChooseDialogHelper;
import cn.com.zenvifen.nsh.helper.ProgressDialogHelper;
import cn.com.zenvifen.nsh.manager.EmbroiderFileManager;
import cn.com.zenvifen.nsh.model.GetVersionInfoReturnArgs;
import cn.com.zenvifen.nsh.model.HDownloadDstArgs;
import cn.com.zenvifen.nsh.model.HOpenPayArgs;
import cn.com.zenvifen.nsh.model.HSaveDstArgs;
import cn.com.zenvifen.nsh.model.HShareArgs;
import cn.com.zenvifen.nsh.model.HUpgradeAppArgs;
import cn.com.zenvifen.nsh.model.PushModel;
import cn.com.zenvifen.nsh.model.ThirdLoginReturnArgs;
import cn.com.zenvifen.nsh.model.WVJSCallbackRequest;
import cn.com.zenvifen.nsh.model.WVJSCallbackResponse;
import cn.com.zenvifen.nsh.sdk.alipay.AlipayHelper;
import cn.com.zenvifen.nsh.sdk.alipay.AlipayListener;
import cn.com.zenvifen.nsh.sdk.alipay.PayResult;
import cn.com.zenvifen.nsh.sdk.push.PushHelper;
import cn.com.zenvifen.nsh.sdk.xw.WxpayHelper;
import cn.com.zenvifen.nsh.utils.ApkUtils;
import cn.com.zenvifen.nsh.utils.BuildProperties;
import cn.com.zenvifen.nsh.utils.FileUtils;
import cn.com.zenvifen.nsh.utils.WVJBWebViewClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements AlipayListener so that alipayHelper, created with this activity as its listener, can
 * report the outcome of a payment through onPayResult.
 */
public class WebActivity extends AppCompatActivity implements AlipayListener {
    /**
     * Set when a payment is handed to WxpayHelper. onResume reads it once the user comes back to
     * the activity and then asks the page to query the payment state.
     */
    private boolean isWxPaying;

    private Button btnReload;
    private LinearLayout llLoadFailure;

    private WebView webView;
    private WVJBWebViewClient webViewClient;
    private FrameLayout mFrameLayout;
    /**
     * Callback of the most recent "callNative" request. Each new request overwrites it.
     * webJsCallback uses it once and then clears it, so a request can be answered only while it is
     * the latest one.
     */
    private WVJBWebViewClient.WVJBResponseCallback mCallback;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Pending WebView file-chooser callback. It is stored whenever onShowFileChooser returns true,
     * and webFileChooserReturn must answer it exactly once and then clear it, because the WebView
     * expects a value for every chooser it opened.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Share arguments parsed from the page. They are kept here so that share() can still run after
     * the permission request round trip ends in onRequestPermissionsResult.
     */
    private HShareArgs shareArgs;
    /**
     * Name of the file that takeImage chose for the camera. Together with imagePath,
     * onActivityResult uses it to rebuild the photo's File, because the camera returns no data
     * when EXTRA_OUTPUT is set.
     */
    private String mRandomPicName;
    private String imagePath;
    /**
     * Registered in onCreate and unregistered in onDestroy. The field is set to null there so that
     * a second onDestroy pass never unregisters it twice.
     */
    private DownloadCompleteReceiver downloadCompleteReceiver;

    /**
     * Permission sets checked before each action. Share needs both storage permissions. Picking
     * needs read access. Taking photos or videos needs the camera and write access.
     */
    String[] PER_SHARE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    String[] PER_PICK_VIDEO = {Manifest.permission.READ_EXTERNAL_STORAGE};
    String[] PER_TAKE_VIDEO = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Size cap passed to the video recorder: 200 * 1024 * 1024 = 209,715,200 bytes. The L suffix
     * makes the product a long.
     */
    private static final long MAX_FILE_SIZE = 200 * 1024 * 1024L;

    private IWXAPI api;
    private AlipayHelper alipayHelper;
    private ProgressDialogHelper progressDialogHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push registration, the IWXAPI client and the payment helpers are created before the
        // layout, so all of them exist before the page can send its first bridge request.
        PushHelper.getInstance().register(this);
        api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, false);
        alipayHelper = new AlipayHelper(this, this);
        progressDialogHelper = new ProgressDialogHelper();
        // The layout must be inflated before any findViewById call. Otherwise those calls return
        // null and the reload listener below would fail.
        setContentView(R.layout.activity_web);

        mFrameLayout = findViewById(R.id.mFrameLayout);
        webView = findViewById(R.id.webView);
        llLoadFailure = findViewById(R.id.ll_load_failure);
        btnReload = findViewById(R.id.btn_failure_reload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

        // Settings, clients and listeners must be installed before loadUrl. Otherwise the first
        // page load would run without the bridge client, the chrome client or the progress dialog.
        webSetting();
        webView.loadUrl(BuildConfig.WEB_URL);

        // The receiver listens for completed DownloadManager downloads started by
        // downloadBySystem. It must stay registered until onDestroy.
        downloadCompleteReceiver = new DownloadCompleteReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadCompleteReceiver, intentFilter);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history. The activity closes only when the page has
        // nothing left to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the launch intent, so later getIntent calls see this newer intent.
        setIntent(intent);
        // A missing type reads as 0 and is ignored. Only WX_AUTH intents carry an auth code, which
        // is forwarded to the page.
        int type = intent.getIntExtra(Constant.ArgParam.INT_TYPE, 0);
        if (type == Constant.WebOpType.WX_AUTH) {
            thirdLoginReturn(intent.getStringExtra(Constant.ArgParam.STR_WX_AUTH_CODE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the query is made, so each payment triggers exactly one
        // queryPay call, on the first resume after WxpayHelper.pay.
        if (isWxPaying) {
            isWxPaying = false;
            webQueryPay();
        }
    }

    /**
     * Configures the WebView and installs the chrome client, the bridge client and the download
     * listener. onCreate calls it once, before the first load.
     */
    private void webSetting() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        // Geolocation data is kept in a private app directory named "nsh_db", which the app
        // creates if it is missing.
        final String dbPath = getApplicationContext().getDir("nsh_db", Context.MODE_PRIVATE).getPath();
        settings.setGeolocationDatabasePath(dbPath);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTP content on an HTTPS page is always blocked. Older versions
            // keep the WebView default.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // The whole user-agent string is replaced by the device-info string, not appended to. Any
        // server check on the user agent sees only that value.
        settings.setUserAgentString(BuildProperties.getDeviceInfo());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                // With no accept types, returning false leaves the request to the WebView, and no
                // callback is stored.
                if (acceptTypes.length > 0) {
                    String type = acceptTypes[0];
                    if (type.contains("image/*")) {
                        // The callback is stored before the dialog opens. Every button path then
                        // ends in webFileChooserReturn, either directly or after an activity or
                        // permission result.
                        uploadMessageAboveL = filePathCallback;
                        BottomChooseDialogHelper bottomChooseDialogHelper = new BottomChooseDialogHelper(WebActivity.this)
                                .addBtn("拍照", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // isTakeImageAllow launches the camera itself when
                                        // permission is granted. A false result means nothing was
                                        // launched, so permissions are requested and
                                        // onRequestPermissionsResult retries.
                                        if(!isTakeImageAllow()){
                                            requestTakeImage();
                                        }
                                    }
                                })
                                .addBtn("从手机相册选取", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(!isPickImageAllow()){
                                            requestPickImage();
                                        }
                                    }
                                })
                                .setCancelClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Cancel answers the stored callback with null, which lets
                                        // the page open another chooser later.
                                        webFileChooserReturn(null);
                                    }
                                })
                                .hasCancelBtn(true);
                        bottomChooseDialogHelper.show();
                        return true;
                    } else if (type.contains("video/*")) {
                        uploadMessageAboveL = filePathCallback;
                        BottomChooseDialogHelper bottomChooseDialogHelper = new BottomChooseDialogHelper(WebActivity.this)
                                .addBtn("录像", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(!isTakeVideoAllow()){
                                            requestTakeVideo();
                                        }
                                    }
                                })
                                .addBtn("从相册中选取", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(!isPickVideoAllow()){
                                            requestPickVideo();
                                        }
                                    }
                                })
                                .setCancelClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        webFileChooserReturn(null);
                                    }
                                })
                                .hasCancelBtn(true);
                        bottomChooseDialogHelper.show();
                        return true;
                    } else {
                        // No dialog here: the generic picker opens at once if the read permission
                        // is present, and otherwise a permission request is made.
                        uploadMessageAboveL = filePathCallback;
                        if(!isPickDstFileAllow()){
                            requestPickDstFile();
                        }
                        return true;
                    }
                }
                // Returning false tells the WebView that no chooser was opened.
                return false;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);

                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                // The video view goes into mFrameLayout and the WebView is hidden. The locked
                // landscape orientation then goes through onConfigurationChanged, which sets the
                // fullscreen window flags.
                mFrameLayout.addView(mCustomView);
                mCustomViewCallback = callback;
                webView.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横屏
            }

            @Override
            public void onHideCustomView() {
                // The WebView is made visible again before the null check, so it reappears even if
                // no custom view was recorded.
                webView.setVisibility(View.VISIBLE);
                if (mCustomView == null) {
                    return;
                }
                mCustomView.setVisibility(View.GONE);
                mFrameLayout.removeView(mCustomView);
                // Telling the page that the view was hidden and then clearing mCustomView lets
                // onShowCustomView accept the next video.
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //竖屏
                super.onHideCustomView();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (!TextUtils.isEmpty(title) && title.contains("网页无法打开")) {
                    llLoadFailure.setVisibility(View.VISIBLE);
                } else {
                    llLoadFailure.setVisibility(View.GONE);
                }

            }
        });

        // The bridge client both carries the "callNative" handler and sends the "callWeb" calls
        // that the activity's helper methods make.
        webViewClient = new MyWebViewClient(webView);
        webViewClient.enableLogging();
        webView.setWebViewClient(webViewClient);
        // Any download the page starts is handed to the system DownloadManager through
        // downloadBySystem. The parameters are only logged.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.e("download", "url{" + url + "}userAgent{" + userAgent + "}contentDisposition{" + contentDisposition +
                        "}mimeType{" + mimetype + "}contentLength{" + contentLength + "}");
                downloadBySystem(url, contentDisposition, mimetype);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }

    @Override
    public void onPayResult(boolean isSuccess, PayResult result) {
        webQueryPay();
    }

    /**
     * Bridge client for this activity. The constructor registers the "callNative" handler, and the
     * overrides tie page loads to the progress dialog, send tel: links to the dialer and cancel
     * loads that hit SSL errors.
     */
    class MyWebViewClient extends WVJBWebViewClient {

        public MyWebViewClient(WebView webView) {
            super(webView);
            enableLogging();
            registerHandler("callNative", new WVJBHandler() {
                @Override
                public void request(Object data, WVJBResponseCallback callback) {
                    // The request is the raw string form of the bridge data. WVJSCallbackRequest
                    // reads the function name and, where needed, the typed arguments from it.
                    String request = data.toString();
                    System.out.println(">>>>>> request: " + request);
                    // An empty request is answered with null at once and never becomes mCallback.
                    if (TextUtils.isEmpty(request)) {
                        callback.callback(null);
                        return;
                    }
                    // The callback is stored before dispatch, so branches that finish later (scan,
                    // share after permissions) can still answer it through webJsCallback.
                    mCallback = callback;
                    String functionName = WVJSCallbackRequest.getFunctionName(request);
                    if (TextUtils.equals(functionName, "openScan")) {
                        scan();
                    } else if (TextUtils.equals(functionName, "thirdLogin")) {
                        thirdLogin();
                        webJsCallback(new WVJSCallbackResponse(1, null));
                    } else if (TextUtils.equals(functionName, "share")) {
                        // If permissions are already granted, isShareAllow runs share(), which
                        // answers the callback. Otherwise the permission result retries.
                        WVJSCallbackRequest<HShareArgs> wvjsCallbackRequest = new WVJSCallbackRequest<>(request, HShareArgs.class);
                        shareArgs = wvjsCallbackRequest.args;
                        if (!isShareAllow()) {
                            requestSharePer();
                        }
                    } else if (TextUtils.equals(functionName, "openPay")) {
                        // payType 1 goes to AlipayHelper and payType 2 to WxpayHelper. Missing
                        // arguments or any other type gets -1. For both accepted types the page
                        // gets 1 right away, and the final state comes later through queryPay.
                        WVJSCallbackRequest<HOpenPayArgs> wvjsCallbackRequest = new WVJSCallbackRequest<>(request, HOpenPayArgs.class);
                        if (wvjsCallbackRequest.args != null && wvjsCallbackRequest.args.payType == 1) {
                            alipayHelper.alipayV2(wvjsCallbackRequest.args.orderInfo);
                            webJsCallback(new WVJSCallbackResponse(1, null));
                        } else if (wvjsCallbackRequest.args != null && wvjsCallbackRequest.args.payType == 2) {
                            WxpayHelper.pay(api, wvjsCallbackRequest.args);
                            // Marks the payment as in flight, so the next onResume queries the
                            // result.
                            isWxPaying = true;
                            webJsCallback(new WVJSCallbackResponse(1, null));
                        } else {
                            webJsCallback(new WVJSCallbackResponse(-1, null));
                        }
                    } else if (TextUtils.equals(functionName, "getVersionInfo")) {
                        webJsCallback(new WVJSCallbackResponse(1, new GetVersionInfoReturnArgs()));
                    } else if (TextUtils.equals(functionName, "getPushInfo")) {
                        PushModel pushModel = PushHelper.getInstance().getPushModel(WebActivity.this);
                        webJsCallback(new WVJSCallbackResponse(1, pushModel));
                    } else if (TextUtils.equals(functionName, "sewControl")) {
                        Intent intent = new Intent(WebActivity.this, PatternGalleryActivity.class);
                        startActivity(intent);
                        webJsCallback(new WVJSCallbackResponse(1, null));
                    } else if (TextUtils.equals(functionName, "goBack")) {
                        // finish() only schedules the activity to close, so the callback that
                        // follows still reaches the page.
                        finish();
                        webJsCallback(new WVJSCallbackResponse(1, null));
                    } else if (TextUtils.equals(functionName, "saveDst")) {
                        // The saveDst branch does not answer mCallback. On success it shows a
                        // toast and pushes "uploadSuccess" with an empty JSON object "{}" through
                        // callWeb. On failure it only shows a toast.
                        WVJSCallbackRequest<HSaveDstArgs> wvjsCallbackRequest = new WVJSCallbackRequest<>(request, HSaveDstArgs.class);
                        System.out.println(">>>> 解析：" + wvjsCallbackRequest.args.dstName + "|" + wvjsCallbackRequest.args.previewImageBase64);
                        if (EmbroiderFileManager.getInstance().saveEmbroider(wvjsCallbackRequest.args)) {
                            Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                            WVJSCallbackRequest<String> uploadSuccessRequest = new WVJSCallbackRequest<>("uploadSuccess", new JSONObject().toString());
                            webViewClient.callHandler("callWeb", uploadSuccessRequest, null);
                        } else {
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    } else if (TextUtils.equals(functionName, "downloadDstToGallery")) {
                        // The outcome is reported asynchronously by downloadDST. Success pushes
                        // "downloadDstToGalleryCallback" and failure shows a toast.
                        WVJSCallbackRequest<HDownloadDstArgs> wvjsCallbackRequest = new WVJSCallbackRequest<>(request, HDownloadDstArgs.class);
                        System.out.println(">>>> downloadDstToGallery 解析：" + wvjsCallbackRequest.args.embroiderName + "|" + wvjsCallbackRequest.args.dstUrl);
                        downloadDST(wvjsCallbackRequest.args);
                    } else if (TextUtils.equals(functionName, "upgradeApp")) {
                        // Either installs an APK already cached under the file name taken from
                        // linkUrl, or opens a download dialog for it.
                        WVJSCallbackRequest<HUpgradeAppArgs> wvjsCallbackRequest = new WVJSCallbackRequest<>(request, HUpgradeAppArgs.class);
                        System.out.println(">>>> upgradeApp 解析：" + wvjsCallbackRequest.args.toString());
                        showDownloadAppDialog(wvjsCallbackRequest.args);
                    } else if (TextUtils.equals(functionName, "clearCache")) {
                        clearCache();
                    } else {
                        // Unknown function names get -1.
                        webJsCallback(new WVJSCallbackResponse(-1, null));
                    }
                }
            });

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressDialogHelper.show(WebActivity.this, null, true);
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
            if (request != null && request.getUrl().toString().startsWith("tel:")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(request.getUrl());
                startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }


    /**
     * Shows a blocking "downloading" dialog and asks EmbroiderFileManager to fetch the file. Both
     * callbacks post to the main thread, where the dialog, the toast and the WebView bridge have
     * to be used.
     */
    private void downloadDST(HDownloadDstArgs args) {
        showLoading();
        EmbroiderFileManager.getInstance().downloadEmbroider(this, args, new EmbroiderFileManager.DownloadCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        if (webViewClient != null) {
                            // The "success" string is sent to the page's "callWeb" handler under
                            // the "downloadDstToGalleryCallback" name.
                            WVJSCallbackRequest<String> wvjsCallbackRequest = new WVJSCallbackRequest<>("downloadDstToGalleryCallback", "success");
                            webViewClient.callHandler("callWeb", wvjsCallbackRequest, null);
                        }
                    }
                });
            }

            @Override
            public void onFail(String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showLoading() {
        progressDialogHelper.show(this, "下载中", false);
    }

    private void dismissLoading() {
        progressDialogHelper.dismiss();
    }

    /**
     * Pushes the auth code that onNewIntent received to the page as "thirdLoginReturn". Nothing is
     * sent until webSetting has created the bridge client.
     */
    private void thirdLoginReturn(String code) {
        if (webViewClient != null) {
            WVJSCallbackRequest<ThirdLoginReturnArgs> wvjsCallbackRequest = new WVJSCallbackRequest<>("thirdLoginReturn", new ThirdLoginReturnArgs(code));
            webViewClient.callHandler("callWeb", wvjsCallbackRequest, null);
        }
    }

    /**
     * Asks the page to check the payment status itself by sending a "queryPay" call with an empty
     * string. Both payment paths use it.
     */
    private void webQueryPay() {
        if (webViewClient != null) {
            WVJSCallbackRequest<String> wvjsCallbackRequest = new WVJSCallbackRequest<>("queryPay", "");
            webViewClient.callHandler("callWeb", wvjsCallbackRequest, null);
        }
    }

    /**
     * Answers the pending "callNative" request at most once. After it is cleared, later calls do
     * nothing until a new request arrives.
     */
    private void webJsCallback(WVJSCallbackResponse wvjsCallbackResponse) {
        if (mCallback != null) {
            mCallback.callback(wvjsCallbackResponse);
            mCallback = null;
        }
    }

    /**
     * Delivers the chooser result, or null for cancel or denial, to the stored WebView callback
     * and clears it, so a repeated call can never answer twice.
     */
    private void webFileChooserReturn(Uri[] result) {
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(result);
            uploadMessageAboveL = null;
        }
    }

    /**
     * Starts the ZXing scan through ScannerActivity, limited to QR codes, with the orientation
     * locked and the beep off. The result comes back in onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    private void scan() {
        IntentIntegrator integrator = new IntentIntegrator(WebActivity.this);
        integrator.setCaptureActivity(ScannerActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("请扫码在线学习缝绣作品相关课程操作视频或扫描机器上的二维码，可观看对应教学视频");
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    /**
     * Sends an auth request with the user-info scope and a fixed state string through the IWXAPI
     * client created in onCreate.
     */
    private void thirdLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "nsh_wechat_third_login";
        api.sendReq(req);
    }

    /**
     * Opens a system chooser for openable videos. The Uri returns as PICK_VIDEO.
     */
    private void pickVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "选取录像"), Constant.ActReqCode.PICK_VIDEO);
    }

    private void takeVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 1 asks the recorder for high quality, and the size limit uses MAX_FILE_SIZE.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_FILE_SIZE);
        startActivityForResult(intent, Constant.ActReqCode.TAKE_VIDEO);
    }

    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "从手机相册选取"), Constant.ActReqCode.PICK_IMAGE);

    }

    private void takeImage() {
        // The photo goes in the app's own external Pictures folder, which is created if it is
        // missing.
        File imgPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!imgPath.exists()) {
            imgPath.mkdirs();
        }
        imagePath = imgPath.getAbsolutePath();
        // The file name is a millisecond timestamp plus ".jpg". It and the folder path are kept in
        // fields so that onActivityResult can find the file.
        mRandomPicName = System.currentTimeMillis() + ".jpg";
        File imageFile = new File(imagePath, mRandomPicName);
        // The FileProvider authority comes from a string resource formatted with the package name,
        // and it has to match the provider declared for the app. Otherwise getUriForFile throws.
        Uri imageUri = FileProvider.getUriForFile(this, getString(R.string.format_file_provider_authorities, getApplicationContext().getPackageName()), imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app is granted write access to the content Uri, so it can store the photo in
        // EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, Constant.ActReqCode.TAKE_IMAGE);
    }
    /**
     * Opens a chooser that accepts any openable file type. The result returns as PICK_DST_FILE.
     */
    private void pickDstFile() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "选取文件"), Constant.ActReqCode.PICK_DST_FILE);
    }

    /**
     * Every is…Allow method follows the same pattern. It returns false at the first missing
     * permission without launching anything. When every permission is granted, or the list is
     * empty, it launches its action and returns true.
     */
    private boolean isPickDstFileAllow() {
        if (PER_PICK_VIDEO.length > 0) {
            for (String per : PER_PICK_VIDEO) {
                if (PermissionChecker.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        pickDstFile();
        return true;
    }

    private void requestPickDstFile() {
        ActivityCompat.requestPermissions(this, PER_PICK_VIDEO, Constant.PerReqCode.PICK_DST_FILE);
    }

    private boolean isPickVideoAllow() {
        if (PER_PICK_VIDEO.length > 0) {
            for (String per : PER_PICK_VIDEO) {
                if (PermissionChecker.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        pickVideo();
        return true;
    }

    private void requestPickVideo() {
        ActivityCompat.requestPermissions(this, PER_PICK_VIDEO, Constant.PerReqCode.PICK_VIDEO);
    }

    /**
     * The image picker checks the same read-only set as the video picker, PER_PICK_VIDEO.
     */
    private boolean isPickImageAllow() {
        if (PER_PICK_VIDEO.length > 0) {
            for (String per : PER_PICK_VIDEO) {
                if (PermissionChecker.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        pickImage();
        return true;
    }

    private void requestPickImage() {
        ActivityCompat.requestPermissions(this, PER_PICK_VIDEO, Constant.PerReqCode.PICK_IMAGE);
    }

    private boolean isTakeVideoAllow() {
        if (PER_TAKE_VIDEO.length > 0) {
            for (String per : PER_TAKE_VIDEO) {
                if (PermissionChecker.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        takeVideo();
        return true;
    }

    private void requestTakeVideo() {
        ActivityCompat.requestPermissions(this, PER_TAKE_VIDEO, Constant.PerReqCode.TAKE_VIDEO);
    }

    /**
     * Photo capture checks PER_TAKE_VIDEO, which holds the camera and write permissions, the same
     * set used for recording video.
     */
    private boolean isTakeImageAllow() {
        if (PER_TAKE_VIDEO.length > 0) {
            for (String per : PER_TAKE_VIDEO) {
                if (PermissionChecker.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        takeImage();
        return true;
    }

    private void requestTakeImage() {
        ActivityCompat.requestPermissions(this, PER_TAKE_VIDEO, Constant.PerReqCode.TAKE_IMAGE);
    }

    private boolean isShareAllow() {
        if (PER_SHARE.length > 0) {
            for (String per : PER_SHARE) {
                if (PermissionChecker.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        share();
        return true;
    }

    private void requestSharePer() {
        ActivityCompat.requestPermissions(this, PER_SHARE, Constant.PerReqCode.SHARE);
    }

    /**
     * Builds a web link share from shareArgs. Missing arguments answer -1. After the share starts,
     * the page gets 1 right away, and the final result is shown only as a toast.
     */
    private void share() {
        if (shareArgs == null) {
            webJsCallback(new WVJSCallbackResponse(-1, null));
            return;
        }
        UMWeb web = new UMWeb(shareArgs.getUrl());
        web.setTitle(shareArgs.getTitle());//标题
        // An empty image URL falls back to the bundled share logo as the thumbnail.
        if (!TextUtils.isEmpty(shareArgs.getImg_url())) {
            web.setThumb(new UMImage(this, shareArgs.getImg_url()));
        } else {
            web.setThumb(new UMImage(this, R.drawable.share_logo));  //缩略图
        }
        web.setDescription(shareArgs.getDesc());//描述
        // Type 1 shares to WEIXIN and type 2 to QQ. Any other value, such as 0 or 3, shares to
        // WEIXIN_CIRCLE.
        new ShareAction(this).setPlatform(shareArgs.getType() == 1 ?
                com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN :
                shareArgs.getType() == 2 ? com.umeng.socialize.bean.SHARE_MEDIA.QQ :
                        com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE)
                .withMedia(web)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        Log.d("share", "onStart");
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Log.d("share", "onResult");
                        Toast.makeText(WebActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Log.d("share", "onError:" + share_media.getName() + "," + throwable.toString());
                        Toast.makeText(WebActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        Log.d("share", "onCancel");
                        Toast.makeText(WebActivity.this, "分享取消了", Toast.LENGTH_SHORT).show();
                    }
                }).share();
        webJsCallback(new WVJSCallbackResponse(1, null));
    }

    /**
     * Takes the file name from linkUrl. If that file already exists in the app's "apk" folder, it
     * installs the file and skips the download. Otherwise it opens DownloadDialog to fetch the
     * file under that name.
     */
    private void showDownloadAppDialog(HUpgradeAppArgs upgradeAppArgs) {
        String linkUrl = upgradeAppArgs.linkUrl;
        // The name is the last segment after splitting on "/". For example, "a/b/app.apk" gives
        // "app.apk". Because split drops trailing empty strings, "a/b/" gives "b". Any query
        // string stays in the name.
        String fileName = linkUrl.split("/")[linkUrl.split("/").length - 1];
        File apkDir = getExternalFilesDir("apk");
        if (apkDir != null && apkDir.exists()) {
            File apkFile = new File(apkDir, fileName);
            if (apkFile.isFile()) {
                ApkUtils.installApk(this, apkFile);
                return;
            }
        }
        DownloadDialog dialog = new DownloadDialog(this);
        dialog.show();
        dialog.startDownloadApk(upgradeAppArgs.linkUrl, fileName);

    }

    /**
     * Deletes the files in the app's "apk" folder, so the next upgradeApp call downloads again
     * instead of installing a cached file. No answer is sent to the page.
     */
    private void clearCache(){
        File apkDir = getExternalFilesDir("apk");
        if(apkDir != null){
            FileUtils.deleteFiles(apkDir.getPath());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constant.ActReqCode.PICK_VIDEO || requestCode == Constant.ActReqCode.TAKE_VIDEO) {
            if (resultCode == RESULT_OK && data != null) {
                // The video and generic-file branches return the single data Uri as a one-element
                // array.
                Uri[] results = new Uri[]{data.getData()};
                webFileChooserReturn(results);
            } else {
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.ActReqCode.PICK_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                String dataString = data.getDataString();
                // A multi-select result fills the array from ClipData. A non-null data string then
                // replaces it with a one-element array, so a single selection takes priority.
                ClipData clipData = data.getClipData();
                Uri[] results = null;
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
                webFileChooserReturn(results);
            } else {
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.ActReqCode.TAKE_IMAGE) {
            // The camera writes to EXTRA_OUTPUT, so the result is found through the stored folder
            // and file name, not through data.
            if (resultCode == RESULT_OK && mRandomPicName != null) {
                Uri[] results = null;
                File file = new File(imagePath, mRandomPicName);
                //判断图片是否存在
                if (file.exists()) {
                    Uri uri = FileProvider.getUriForFile(this, getString(R.string.format_file_provider_authorities, getApplicationContext().getPackageName()), file);
                    if (uri != null) results = new Uri[]{uri};
                }
                webFileChooserReturn(results);
            } else {
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.ActReqCode.PICK_DST_FILE) {
            if (resultCode == RESULT_OK && data != null) {
                Uri[] results = new Uri[]{data.getData()};
                webFileChooserReturn(results);
            } else {
                webFileChooserReturn(null);
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // request code used by IntentIntegrator for scan results
            if (resultCode == RESULT_OK) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    if (result.getContents() != null) {
                        String resultStr = result.getContents();
                        webJsCallback(new WVJSCallbackResponse(1, resultStr));
                    }
                }
            } else {
                webJsCallback(new WVJSCallbackResponse(-2, null));
            }
        } else {
            // Other request codes, such as share results, are also passed to UMShareAPI so the
            // share SDK can finish its flow.
            super.onActivityResult(requestCode, resultCode, data);
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constant.PerReqCode.SHARE) {//分享
            // When share is denied, only the toast is shown, and the pending "callNative" callback
            // is not answered here.
            if (!isShareAllow()) {
                Toast.makeText(this, "分享失败，缺少权限!", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == Constant.PerReqCode.PICK_DST_FILE) {//选择DST文件
            if (!isPickDstFileAllow()) {
                Toast.makeText(this, "选择DST文件失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.PerReqCode.PICK_VIDEO) {//选择录像
            if (!isPickVideoAllow()) {
                Toast.makeText(this, "选择录像失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.PerReqCode.TAKE_VIDEO) {//拍摄视频
            if (!isTakeVideoAllow()) {
                Toast.makeText(this, "录像失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.PerReqCode.PICK_IMAGE) {//选择图片
            if (!isPickImageAllow()) {
                Toast.makeText(this, "选择相片失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.PerReqCode.TAKE_IMAGE) {//拍照
            if (!isTakeImageAllow()) {
                Toast.makeText(this, "拍照失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        }
    }

    private void downloadBySystem(String url, String contentDisposition, String mimeType) {
        // Queues the URL with DownloadManager. The download is scanned by the media scanner and
        // shows a notification while it runs and after it completes.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
//下载时，通知栏显示途中
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(false);//流量计费不允许下载
        request.setAllowedOverRoaming(true);
        // Wi-Fi is the only allowed network type, so the download waits until the device is on
        // Wi-Fi.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // guessFileName builds the name from the URL, the Content-Disposition header and the MIME
        // type. The file is saved under that name in the public Downloads folder.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        Log.d("download", "fileName:" + fileName);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The returned id is only logged and never stored, so the receiver reacts to every
        // completion broadcast it gets, not only to this download.
        long downloadId = manager.enqueue(request);
        Log.d("download", "downloadId:" + downloadId);
    }

    /**
     * Handles completion broadcasts. The download id is missing, -1 is used. A toast appears only
     * when DownloadManager can give a Uri for the finished file, which it does not for failed or
     * unknown downloads.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri mUri = downManager.getUriForDownloadedFile(downloadApkId);
                Log.d("download", "UriForDownloadedFile:" + mUri);
                if (mUri != null) {
                    Toast.makeText(WebActivity.this, R.string.download_success, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
