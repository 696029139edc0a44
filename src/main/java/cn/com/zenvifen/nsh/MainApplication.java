/*
 * Startup for the whole process: the application configures the analytics and share SDK with keys
 * from BuildConfig and starts the push SDK. It then initialises the database, embroidery-file and
 * device-info singletons with the application context.
 */
package cn.com.zenvifen.nsh;

import android.app.Application;

import cn.com.zenvifen.nsh.manager.DataBaseManager;
import cn.com.zenvifen.nsh.manager.DeviceInfoManager;
import cn.com.zenvifen.nsh.manager.EmbroiderFileManager;

import com.igexin.sdk.PushManager;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UMConfigure.init(this, BuildConfig.UMENG_APP_KEY, BuildConfig.UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE,"");
        PlatformConfig.setWeixin(BuildConfig.WECHAT_APP_ID, BuildConfig.WECHAT_APP_SECRET);
        PlatformConfig.setWXFileProvider("com.tencent.sample2.fileprovider");
        PlatformConfig.setQQZone(BuildConfig.TENCENT_APP_ID, BuildConfig.TENCENT_APP_KEY);
        PlatformConfig.setQQFileProvider("com.tencent.sample2.fileprovider");

        PushManager.getInstance().initialize(this);
        // Application.onCreate runs once per process before any activity is created, so activities
        // can call these getInstance() singletons without initialising them.
        DataBaseManager.getInstance().init(this);
        EmbroiderFileManager.getInstance().init(this);
        DeviceInfoManager.getInstance().init(this);
    }

}
