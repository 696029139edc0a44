/*
 * Builds a semicolon-separated key:value string with the OS, manufacturer, brand, model, SDK
 * level, OS release and the app's version name and code.
 */
package cn.com.zenvifen.nsh.utils;

import android.os.Build;

import cn.com.zenvifen.nsh.BuildConfig;

/**
 * 设备与App版本信息
 */
public class BuildProperties {

    /**
     * WebView 的 User-Agent
     */
    public static String getDeviceInfo() {
        // AppVersionCode carries the version name string and AppVersionBuild the numeric version
        // code.
        return String.format("OS:%s;Manufacturer:%s;Brand:%s;Model:%s;MobileSDK:%d;OSRelease:%s;AppVersionCode:%s;AppVersionBuild:%d",
                "Android",
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE,
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE
        );
    }
}
