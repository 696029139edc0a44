/*
 * Hosts a web page where the user picks a design file, and returns the chosen file's URL to the
 * starting activity as an activity result. The page calls native code through a bridge handler
 * named callNative. The reply callback of each call is kept in mCallback until webJsCallback
 * answers it, sometimes only after a permission prompt, the camera, the scanner or another
 * activity returns. Native code calls the page through callWeb to pass WeChat login codes and to
 * ask it to query payments. File inputs in the page open a native chooser whose callback waits in
 * uploadMessageAboveL until onActivityResult or a permission denial settles it.
 */
package cn.com.zenvifen.nsh.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.webkit.SslErrorHandler;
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
import cn.com.zenvifen.nsh.helper.BottomChooseDialogHelper;
import cn.com.zenvifen.nsh.helper.ProgressDialogHelper;
import cn.com.zenvifen.nsh.model.GetVersionInfoReturnArgs;
import cn.com.zenvifen.nsh.model.HOpenPayArgs;
import cn.com.zenvifen.nsh.model.HShareArgs;
import cn.com.zenvifen.nsh.model.HUploadDstArgs;
import cn.com.zenvifen.nsh.model.PushModel;
import cn.com.zenvifen.nsh.model.ThirdLoginReturnArgs;
import cn.com.zenvifen.nsh.model.WVJSCallbackRequest;
import cn.com.zenvifen.nsh.model.WVJSCallbackResponse;
import cn.com.zenvifen.nsh.sdk.alipay.AlipayHelper;
import cn.com.zenvifen.nsh.sdk.alipay.AlipayListener;
import cn.com.zenvifen.nsh.sdk.alipay.PayResult;
import cn.com.zenvifen.nsh.sdk.push.PushHelper;
import cn.com.zenvifen.nsh.sdk.xw.WxpayHelper;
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

public class SelectDstActivity extends AppCompatActivity implements AlipayListener {
    /**
     * Upper bound handed to the video recorder as EXTRA_SIZE_LIMIT: 200 × 1024 × 1024 =
     * 209,715,200 bytes, with the trailing L making the last multiplication a long one.
     */
    private static final long MAX_FILE_SIZE = 200 * 1024 * 1024L;
    private FrameLayout mFrameLayout; //视频播放全屏
    private WebView webView;
    private WVJBWebViewClient webViewClient;
    /**
     * Pending file-chooser callback from the page; set in onShowFileChooser and answered through
     * webFileChooserReturn, which clears it so it is answered at most once.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private LinearLayout llLoadFailure;
    private Button btnReload;
    private IWXAPI api;
    private AlipayHelper alipayHelper;
    /**
     * Set when a WeChat payment is launched; the payment result comes back by returning to this
     * activity, so onResume clears the flag and asks the page to query the payment.
     */
    private boolean isWxPaying;
    private ProgressDialogHelper progressDialogHelper;
    /**
     * Reply callback of the current callNative request; only one is held at a time, a newer
     * non-empty request replaces it, and webJsCallback clears it after answering.
     */
    private WVJBWebViewClient.WVJBResponseCallback mCallback;
    /**
     * Arguments of the latest share request, kept here because share() may run later, after the
     * permission prompt returns.
     */
    private HShareArgs shareArgs;
    private WebChromeClient.CustomViewCallback mCustomViewCallback; //视频播放全屏
    private View mCustomView;//视频播放全屏
    /**
     * Directory and file name of the photo being taken; onActivityResult rebuilds the file from
     * both, since the camera writes to the given output URI instead of returning data.
     */
    private String imagePath;
    private String mRandomPicName;
    /**
     * Permission sets checked by the is*Allow methods; PER_PICK_VIDEO, holding only read storage,
     * also guards image and file picking, and PER_TAKE_VIDEO also guards taking photos.
     */
    String[] PER_SHARE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};//分享
    String[] PER_PICK_VIDEO = {Manifest.permission.READ_EXTERNAL_STORAGE};
    String[] PER_TAKE_VIDEO = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The caller receives its requestCode back with RESULT_OK and the URL extra under STR_DST_URL
     * when the page sends uploadDst with a URL, or RESULT_CANCELED otherwise.
     */
    public static void startSelfActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SelectDstActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push registration, the WeChat API and the Alipay helper are set up before the page
        // loads, so bridge calls for push info, login and payment find their objects ready.
        PushHelper.getInstance().register(this);
        api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, false);
        alipayHelper = new AlipayHelper(this, this);
        progressDialogHelper = new ProgressDialogHelper();

        setContentView(R.layout.activity_web);
        mFrameLayout = this.findViewById(R.id.mFrameLayout);
        webView = findViewById(R.id.webView);
        llLoadFailure = findViewById(R.id.ll_load_failure);
        btnReload = findViewById(R.id.btn_failure_reload);
        // The reload button sits in the failure layout that onReceivedTitle shows; after a reload,
        // a normal title hides that layout again.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        // Settings and both clients are installed before loadUrl, so the first page already runs
        // with JavaScript and the bridge in place.
        webSetting();

        webView.loadUrl(BuildConfig.WEB_URL + "#/home/design?from=app");
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first; only at the start of the history does the
        // activity end, with RESULT_CANCELED.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() current; the type defaults to 0 when the extra is missing,
        // and only WX_AUTH is acted on, forwarding the auth code to the page.
        setIntent(intent);

        int type = intent.getIntExtra(Constant.ArgParam.INT_TYPE, 0);
        if (type == Constant.WebOpType.WX_AUTH) {
            thirdLoginReturn(intent.getStringExtra(Constant.ArgParam.STR_WX_AUTH_CODE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is checked and cleared in one step, so returning to the activity triggers one
        // payment query per launched WeChat payment.
        if (isWxPaying) {
            isWxPaying = false;
            webQueryPay();
        }
    }

    private void webSetting() {
        // Enables JavaScript, storage, geolocation and zoom, fits pages to the screen, then
        // installs a chrome client for file inputs, fullscreen video and failure detection, plus
        // the bridge client.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        // Geolocation data is kept in a private app directory named nsh_db.
        settings.setGeolocationDatabasePath(getApplicationContext().getDir("nsh_db", Context.MODE_PRIVATE).getPath());
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        //《 设置webview推荐使用的窗口，使html界面自适应屏幕 》
        settings.setUseWideViewPort(true);
        //《 缩放至屏幕的大小》
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);

        settings.setMediaPlaybackRequiresUserGesture(false);
        // The mixed-content setting exists from Lollipop; there, HTTP resources inside HTTPS pages
        // are blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // 设置编码格式
        settings.setDefaultTextEncodingName("UTF-8");
        // 启用或禁用 WebView 的内容 URL 访问
        settings.setAllowContentAccess(true);
        // 启用或禁用 WebView 的文件系统访问
        settings.setAllowFileAccess(true);

        // The whole user agent is replaced by getDeviceInfo's string, so the page sees device and
        // app version fields instead of the browser's default agent.
        settings.setUserAgentString(getDeviceInfo());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes.length > 0) {
                    if (acceptTypes[0].contains("image/*")) {
                        uploadMessageAboveL = filePathCallback;
                        BottomChooseDialogHelper dialogHelper = new BottomChooseDialogHelper(SelectDstActivity.this);
                        dialogHelper.addBtn("拍照", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When the permissions are granted, isTakeImageAllow launches the
                                // camera itself; otherwise it returns false, the request follows,
                                // and onRequestPermissionsResult retries.
                                if (!isTakeImageAllow()) {
                                    requestTakeImage();
                                }
                            }
                        });
                        dialogHelper.addBtn("从手机相册选取", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isPickImageAllow()) {
                                    requestPickImage();
                                }
                            }
                        });
                        dialogHelper.setCancelClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling answers the chooser with null, so the page's file
                                // input is released instead of waiting.
                                webFileChooserReturn(null);
                            }
                        });
                        dialogHelper.hasCancelBtn(true);

                        dialogHelper.show();
                        // Returning true tells WebView that this code will deliver the result
                        // through filePathCallback.
                        return true;
                    } else if (acceptTypes[0].contains("video/*")) {
                        uploadMessageAboveL = filePathCallback;
                        BottomChooseDialogHelper dialogHelper = new BottomChooseDialogHelper(SelectDstActivity.this);
                        dialogHelper.addBtn("录像", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isTakeVideoAllow()) {
                                    requestTakeVideo();
                                }
                            }
                        });
                        dialogHelper.addBtn("从相册中选取", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isPickVideoAllow()) {
                                    requestPickVideo();
                                }
                            }
                        });
                        dialogHelper.setCancelClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webFileChooserReturn(null);
                            }
                        });
                        dialogHelper.hasCancelBtn(true);

                        dialogHelper.show();

                        return true;
                    } else {
                        uploadMessageAboveL = filePathCallback;
                        // No dialog for other types: permission check, then the generic picker, or
                        // a permission request.
                        if (!isPickDstFileAllow()) {
                            requestPickDstFile();
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Only one fullscreen view at a time; a second request is declined at once by
                // reporting its view as hidden.
                if (mCustomView != null) { //已在全屏播放
                    callback.onCustomViewHidden();
                    return;
                }
                // The video view goes into mFrameLayout while the WebView is hidden and the screen
                // is forced to landscape; onHideCustomView undoes each step.
                mCustomView = view;
                mFrameLayout.addView(mCustomView);
                mCustomViewCallback = callback;
                webView.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onHideCustomView() {
                // The WebView is made visible even when no custom view is held, so the page never
                // stays hidden.
                webView.setVisibility(View.VISIBLE);
                if (mCustomView == null)
                    return;

                mCustomView.setVisibility(View.GONE);
                mFrameLayout.removeView(mCustomView);
                mCustomViewCallback.onCustomViewHidden();
                mCustomView = null;
                // Returning to portrait lets onConfigurationChanged swap the window back out of
                // fullscreen.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                super.onHideCustomView();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Load failure is detected by the page title: a title containing that text shows
                // the failure layout, and any other title, empty included, hides it.
                if (!TextUtils.isEmpty(title) && title.contains("网页无法打开")) {
                    llLoadFailure.setVisibility(View.VISIBLE);
                } else {
                    llLoadFailure.setVisibility(View.GONE);
                }
            }
        });

        webViewClient = new MyWebViewClient(webView);
        webViewClient.enableLogging();
        webView.setWebViewClient(webViewClient);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape goes fullscreen and portrait forces non-fullscreen; the opposite flag is
        // cleared first so both are never set together, and other orientations leave the flags as
        // they are.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: //竖屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:  //横屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPayResult(boolean ok, PayResult result) {
        // The Alipay result itself is not used; the page is asked to query the payment, as the
        // WeChat path does from onResume.
        webQueryPay();
    }

    /**
     * Passes the WeChat auth code to the page through callWeb without expecting a reply; nothing
     * is sent before the bridge client exists.
     */
    private void thirdLoginReturn(String wxAuthCode) {
        if (webViewClient != null) {
            WVJSCallbackRequest<ThirdLoginReturnArgs> request = new WVJSCallbackRequest<>("thirdLoginReturn", new ThirdLoginReturnArgs(wxAuthCode));
            webViewClient.callHandler("callWeb", request, null);
        }
    }

    private void webQueryPay() {
        if (webViewClient != null) {
            WVJSCallbackRequest<String> request = new WVJSCallbackRequest<>("queryPay", "");
            webViewClient.callHandler("callWeb", request, null);
        }
    }

    /**
     * Answers the pending page request at most once, then drops the callback.
     */
    private void webJsCallback(WVJSCallbackResponse response) {
        if (mCallback != null) {
            mCallback.callback(response);
            mCallback = null;
        }
    }

    /**
     * Settles the pending file input at most once; null tells the page the choice was cancelled.
     */
    private void webFileChooserReturn(Uri[] uris) {
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(uris);
            uploadMessageAboveL = null;
        }
    }


    /**
     * The scan result comes back in onActivityResult under IntentIntegrator.REQUEST_CODE, where
     * the pending mCallback receives the scanned text or -2.
     */
    private void scan() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setCaptureActivity(ScannerActivity.class);/*设置打开摄像头的Activity*/
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        scanIntegrator.setPrompt("请扫码在线学习缝绣作品相关课程操作视频或扫描机器上的二维码，可观看对应教学视频");//设置扫描界面的提示文本
        scanIntegrator.setOrientationLocked(true); //扫描方向竖屏
        scanIntegrator.setBeepEnabled(false); //关闭扫描声
        scanIntegrator.initiateScan(); //开始扫描
    }

    /**
     * Only sends the WeChat authorization request; the page is answered with 1 in callNative right
     * away, and the auth code arrives later through onNewIntent.
     */
    private void thirdLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "nsh_wechat_third_login";
        api.sendReq(req);
    }

    private void pickVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(intent, "选取录像");
        startActivityForResult(chooser, Constant.ActReqCode.PICK_VIDEO);
    }

    private void takeVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 1 asks the recorder for high quality, and the size limit caps the recording at
        // MAX_FILE_SIZE bytes.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_FILE_SIZE);
        startActivityForResult(intent, Constant.ActReqCode.TAKE_VIDEO);
    }

    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(intent, "从手机相册选取");
        startActivityForResult(chooser, Constant.ActReqCode.PICK_IMAGE);
    }

    /**
     * Creates the app-specific Pictures directory if needed and names the photo by the current
     * millisecond, as in <millis>.jpg. Only the URI is handed to the camera, with write permission
     * granted; this method creates no file, so onActivityResult checks that it exists.
     */
    private void takeImage() {
        //保存文件到本地
        File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!file.exists()) {
            file.mkdirs();
        }
        imagePath = file.getAbsolutePath();
        mRandomPicName = System.currentTimeMillis() + ".jpg";
        File picFile = new File(imagePath, mRandomPicName);
        // The provider authority is the string resource formatted with the package name, and
        // onActivityResult builds it the same way.
        Uri picUri = FileProvider.getUriForFile(this, getString(R.string.format_file_provider_authorities, getApplicationContext().getPackageName()), picFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
        startActivityForResult(intent, Constant.ActReqCode.TAKE_IMAGE);
    }


    private void pickDstFile() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(intent, "选取文件");
        startActivityForResult(chooser, Constant.ActReqCode.PICK_DST_FILE);
    }

    /**
     * All is*Allow methods work alike: any missing permission returns false with no side effect;
     * with all granted, or an empty set, they start the action and return true. Callers request
     * permissions on false.
     */
    private boolean isPickDstFileAllow() {
        if (PER_PICK_VIDEO.length > 0) {
            for (String per : PER_PICK_VIDEO) {
                int permissionResult = PermissionChecker.checkSelfPermission(this, per);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            pickDstFile();
            return true;
        } else {
            pickDstFile();
            return true;
        }
    }

    /**
     * The answer returns to onRequestPermissionsResult under PerReqCode.PICK_DST_FILE, which runs
     * the check again.
     */
    private void requestPickDstFile() {
        ActivityCompat.requestPermissions(this, PER_PICK_VIDEO, Constant.PerReqCode.PICK_DST_FILE);
    }

    private boolean isPickVideoAllow() {
        if (PER_PICK_VIDEO.length > 0) {
            for (String per : PER_PICK_VIDEO) {
                int permissionResult = PermissionChecker.checkSelfPermission(this, per);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            pickVideo();
            return true;
        } else {
            pickVideo();
            return true;
        }
    }

    private void requestPickVideo() {
        ActivityCompat.requestPermissions(this, PER_PICK_VIDEO, Constant.PerReqCode.PICK_VIDEO);
    }

    private boolean isPickImageAllow() {
        if (PER_PICK_VIDEO.length > 0) {
            for (String per : PER_PICK_VIDEO) {
                int permissionResult = PermissionChecker.checkSelfPermission(this, per);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            pickImage();
            return true;
        } else {
            pickImage();
            return true;
        }
    }

    private void requestPickImage() {
        ActivityCompat.requestPermissions(this, PER_PICK_VIDEO, Constant.PerReqCode.PICK_IMAGE);
    }

    private boolean isTakeVideoAllow() {
        if (PER_TAKE_VIDEO.length > 0) {
            for (String per : PER_TAKE_VIDEO) {
                int permissionResult = PermissionChecker.checkSelfPermission(this, per);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            takeVideo();
            return true;
        } else {
            takeVideo();
            return true;
        }
    }

    private void requestTakeVideo() {
        ActivityCompat.requestPermissions(this, PER_TAKE_VIDEO, Constant.PerReqCode.TAKE_VIDEO);
    }

    private boolean isTakeImageAllow() {
        if (PER_TAKE_VIDEO.length > 0) {
            for (String per : PER_TAKE_VIDEO) {
                int permissionResult = PermissionChecker.checkSelfPermission(this, per);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            takeImage();
            return true;
        } else {
            takeImage();
            return true;
        }
    }

    private void requestTakeImage() {
        ActivityCompat.requestPermissions(this, PER_TAKE_VIDEO, Constant.PerReqCode.TAKE_IMAGE);
    }

    private boolean isShareAllow() {
        if (PER_SHARE.length > 0) {
            for (String per : PER_SHARE) {
                int permissionResult = PermissionChecker.checkSelfPermission(this, per);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            share();
            return true;
        } else {
            share();
            return true;
        }
    }

    private void requestSharePer() {
        ActivityCompat.requestPermissions(this, PER_SHARE, Constant.PerReqCode.SHARE);
    }

    /**
     * Without share arguments the page gets -1. The link's thumbnail comes from img_url when
     * present, otherwise from the bundled share logo.
     */
    private void share() {
        if (shareArgs == null) {
            webJsCallback(new WVJSCallbackResponse(-1, null));
            return;
        }
        UMWeb web = new UMWeb(shareArgs.getUrl());
        web.setTitle(shareArgs.getTitle());
        if (!TextUtils.isEmpty(shareArgs.getImg_url())) {
            web.setThumb(new UMImage(this, shareArgs.getImg_url()));
        } else {
            web.setThumb(new UMImage(this, R.drawable.share_logo));
        }
        web.setDescription(shareArgs.getDesc());
        // 1: 微信, 2: QQ, 其他: 朋友圈
        new ShareAction(this).setPlatform(shareArgs.getType() == 1 ?
                SHARE_MEDIA.WEIXIN :
                shareArgs.getType() == 2 ?
                        SHARE_MEDIA.QQ :
                        SHARE_MEDIA.WEIXIN_CIRCLE)
                .withMedia(web)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        Log.d("share", "onStart");
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Log.d("share", "onResult");
                        Toast.makeText(SelectDstActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Log.d("share", "onError:" + share_media.getName() + "," + throwable.toString());
                        Toast.makeText(SelectDstActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        Log.d("share", "onCancel");
                        Toast.makeText(SelectDstActivity.this, "分享取消了", Toast.LENGTH_SHORT).show();
                    }
                }).share();
        // The page gets 1 as soon as the share sheet is launched, not when sharing ends; the
        // listener's outcomes only show toasts.
        webJsCallback(new WVJSCallbackResponse(1, null));
    }


    /**
     * Bridge client: registers callNative, shows progress while pages load, sends tel: links to
     * the dialer and cancels SSL errors.
     */
    class MyWebViewClient extends WVJBWebViewClient {
        public MyWebViewClient(WebView webView) {
            super(webView);
            enableLogging();
            registerHandler("callNative", new WVJBHandler() {
                @Override
                public void request(Object obj, WVJBResponseCallback callback) {
                    // The request arrives as a string; an empty one is answered with null directly
                    // and leaves mCallback untouched.
                    String wvJsCallbackRequestString = obj.toString();
                    if (TextUtils.isEmpty(wvJsCallbackRequestString)) {
                        callback.callback(null);
                    } else {
                        // Stored before dispatch, so branches that answer later (scan, or share
                        // after a permission prompt) still reach it through webJsCallback.
                        mCallback = callback;
                        // The function name is compared in a chain; an unknown name is answered
                        // with -1.
                        String funcName = WVJSCallbackRequest.getFunctionName(wvJsCallbackRequestString);
                        if (TextUtils.equals(funcName, "openScan")) {
                            scan();
                        } else if (TextUtils.equals(funcName, "thirdLogin")) {
                            thirdLogin();
                            webJsCallback(new WVJSCallbackResponse(1, null));
                        } else if (TextUtils.equals(funcName, "share")) {
                            // Parsed arguments are kept for share(), which runs now if permissions
                            // are granted, or after the permission result.
                            WVJSCallbackRequest<HShareArgs> request = new WVJSCallbackRequest<>(wvJsCallbackRequestString, HShareArgs.class);
                            shareArgs = request.args;
                            if (!isShareAllow()) {
                                requestSharePer();
                            }
                        } else if (TextUtils.equals(funcName, "openPay")) {
                            WVJSCallbackRequest<HOpenPayArgs> request = new WVJSCallbackRequest<>(wvJsCallbackRequestString, HOpenPayArgs.class);
                            // payType 1: 支付宝, 2: 微信
                            if (request.args != null && request.args.payType == 1) {
                                // The Alipay result arrives through onPayResult; the reply of 1
                                // means the payment was launched, not that it was paid.
                                alipayHelper.alipayV2(request.args.orderInfo);
                                webJsCallback(new WVJSCallbackResponse(1, null));
                            } else if (request.args != null && request.args.payType == 2) {
                                // Flagging the WeChat payment makes onResume ask the page to query
                                // it when the user comes back.
                                WxpayHelper.pay(api, request.args);
                                isWxPaying = true;
                                webJsCallback(new WVJSCallbackResponse(1, null));
                            } else {
                                webJsCallback(new WVJSCallbackResponse(-1, null));
                            }
                        } else if (TextUtils.equals(funcName, "getVersionInfo")) {
                            webJsCallback(new WVJSCallbackResponse(1, new GetVersionInfoReturnArgs()));
                        } else if (TextUtils.equals(funcName, "getPushInfo")) {
                            PushModel pushModel = PushHelper.getInstance().getPushModel(SelectDstActivity.this);
                            webJsCallback(new WVJSCallbackResponse(1, pushModel));
                        } else if (TextUtils.equals(funcName, "uploadDst")) {
                            WVJSCallbackRequest<HUploadDstArgs> request = new WVJSCallbackRequest<>(wvJsCallbackRequestString, HUploadDstArgs.class);
                            // Missing arguments or an empty URL end the activity as cancelled;
                            // otherwise the URL goes back under STR_DST_URL. finish() only
                            // schedules closing, so the reply below still reaches the page.
                            if (request.args == null || TextUtils.isEmpty(request.args.getDstUrl())) {
                                SelectDstActivity.this.setResult(RESULT_CANCELED);
                                SelectDstActivity.this.finish();
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra(Constant.ArgParam.STR_DST_URL, request.args.getDstUrl());
                                SelectDstActivity.this.setResult(RESULT_OK, intent);
                                SelectDstActivity.this.finish();
                            }
                            webJsCallback(new WVJSCallbackResponse(1, null));
                        } else if (TextUtils.equals(funcName, "goBack")) {
                            // The page's own back action ends the activity as cancelled, like
                            // backing past the first page.
                            SelectDstActivity.this.setResult(RESULT_CANCELED);
                            SelectDstActivity.this.finish();
                            webJsCallback(new WVJSCallbackResponse(1, null));
                        } else {
                            webJsCallback(new WVJSCallbackResponse(-1, null));
                        }
                    }

                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A progress dialog covers each page load and is dismissed when the page finishes.
            progressDialogHelper.show(SelectDstActivity.this, null, true);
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

            // tel: links open the dialer, and returning true keeps the WebView from navigating;
            // every other URL goes to the bridge client's handling.
            if (request != null && request.getUrl().toString().startsWith("tel:")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(request.getUrl());
                SelectDstActivity.this.startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error aborts the load instead of proceeding.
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
     * Builds the user agent, for example
     * OS:Android;Manufacturer:X;Brand:Y;Model:Z;MobileSDK:30;OSRelease:11;AppVersionCode:<version
     * name>;AppVersionBuild:<version code>. The AppVersionCode field holds the version name and
     * AppVersionBuild the numeric code.
     */
    private String getDeviceInfo() {
        return String.format("OS:%s;Manufacturer:%s;Brand:%s;Model:%s;MobileSDK:%d;OSRelease:%s;AppVersionCode:%s;AppVersionBuild:%d",
                "Android",
                android.os.Build.MANUFACTURER,
                android.os.Build.BRAND,
                android.os.Build.MODEL,
                android.os.Build.VERSION.SDK_INT,
                android.os.Build.VERSION.RELEASE,
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recorded or picked videos come back as one data URI; a cancel or a missing intent
        // settles the chooser with null.
        if (requestCode == Constant.ActReqCode.PICK_VIDEO || requestCode == Constant.ActReqCode.TAKE_VIDEO) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                webFileChooserReturn(new Uri[]{uri});
            } else {
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.ActReqCode.PICK_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                // Clip items fill the array first; a non-null data string then replaces it with a
                // single URI. Two clip items and no data string give two URIs, while one pick with
                // a data string gives one.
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

                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
                webFileChooserReturn(results);
            } else {
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.ActReqCode.TAKE_IMAGE) {
            // A null file name, such as in a fresh instance after recreation, or a photo file that
            // was never written, settles the chooser with null.
            if (resultCode == RESULT_OK && mRandomPicName != null) {
                Uri imagePickUri = null;

                File picFile = new File(imagePath, mRandomPicName);
                if (picFile.exists()) {
                    imagePickUri = FileProvider.getUriForFile(this, getString(R.string.format_file_provider_authorities, getApplicationContext().getPackageName()), picFile);
                }

                webFileChooserReturn(imagePickUri != null ? new Uri[]{imagePickUri} : null);
            } else {
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.ActReqCode.PICK_DST_FILE) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                webFileChooserReturn(new Uri[]{uri});
            } else {
                webFileChooserReturn(null);
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // An OK result with contents answers the page with 1 and the scanned text; any other
            // result code answers -2.
            if (resultCode == RESULT_OK) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    if (result.getContents() != null) {
                        String qrCodeContent = result.getContents();
                        webJsCallback(new WVJSCallbackResponse(1, qrCodeContent));
                    }
                }
            } else {
                webJsCallback(new WVJSCallbackResponse(-2, null));
            }

        } else {
            // Other request codes go to the base class and to the share SDK.
            super.onActivityResult(requestCode, resultCode, data);
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch runs its check again: if the permission is now granted the action starts,
        // and if it is still missing a toast shows and the pending chooser is settled with null.
        // Share denial only shows a toast, since no chooser is involved.
        if (requestCode == Constant.PerReqCode.PICK_DST_FILE) {
            if (!isPickDstFileAllow()) {
                Toast.makeText(this, "选择DST文件失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.PerReqCode.PICK_VIDEO) {
            if (!isPickVideoAllow()) {
                Toast.makeText(this, "选择录像失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.PerReqCode.TAKE_VIDEO) {
            if (!isTakeVideoAllow()) {
                Toast.makeText(this, "录像失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.PerReqCode.PICK_IMAGE) {
            if (!isPickImageAllow()) {
                Toast.makeText(this, "选择相片失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.PerReqCode.TAKE_IMAGE) {
            if (!isTakeImageAllow()) {
                Toast.makeText(this, "拍照失败，缺少权限!", Toast.LENGTH_SHORT).show();
                webFileChooserReturn(null);
            }
        } else if (requestCode == Constant.PerReqCode.SHARE) {
            if (!isShareAllow()) {
                Toast.makeText(this, "分享失败，缺少权限!", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
