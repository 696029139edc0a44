/*
 * Opens the system package installer for a downloaded APK. Before that it checks that the file
 * parses as a package and declares this app's package name, then shares it with the installer
 * through a FileProvider content Uri.
 */
package cn.com.zenvifen.nsh.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.com.zenvifen.nsh.R;

import java.io.File;

/**
 * 安装包工具类
 */
public class ApkUtils {

    /**
     * 打开系统安装界面，文件不存在时不做任何事。只安装本应用的包，签名由系统安装时核对
     */
    public static void installApk(Activity activity, File apkFile) {
        if (activity == null || apkFile == null || !apkFile.isFile()) {
            return;
        }
        // Returns null when the file cannot be parsed as a package archive.
        PackageInfo apkInfo = activity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
        if (apkInfo == null || !activity.getPackageName().equals(apkInfo.packageName)) {
            Toast.makeText(activity, "安装包校验失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // getUriForFile throws IllegalArgumentException when no FileProvider with this authority
        // covers the file's directory.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getString(R.string.format_file_provider_authorities, activity.getPackageName()),
                apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content Uri; NEW_TASK starts it in its own
        // task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "无法打开安装程序", Toast.LENGTH_SHORT).show();
        }
    }
}
