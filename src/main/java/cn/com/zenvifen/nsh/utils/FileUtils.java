/*
 * Provides two file helpers. writeBase64ToFile decodes a base64 string and writes the bytes to a
 * file, creating missing parent directories and returning success as a boolean. deleteFiles
 * empties a directory by deleting each entry depth-first while keeping the directory itself.
 * Failures are logged at debug level, not thrown.
 */
package cn.com.zenvifen.nsh.utils;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具类
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * 把 base64 数据解码后写入文件
     *
     * @return base64 无效或写入失败时返回 false
     */
    public static boolean writeBase64ToFile(File file, String base64) {
        if (file == null || base64 == null) {
            return false;
        }
        byte[] bytes;
        try {
            // DEFAULT accepts input containing line breaks; malformed base64 throws
            // IllegalArgumentException, which is turned into false.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "bad base64: " + e.getMessage());
            return false;
        }
        File parent = file.getParentFile();
        // mkdirs returns false for a directory that already exists, so the exists check comes
        // first; only a real failure to create it returns false.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            // An existing file is overwritten from the start.
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            return true;
        } catch (IOException e) {
            Log.d(TAG, "write " + file.getPath() + " failed: " + e.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 删除目录中的所有内容，保留目录本身
     */
    public static void deleteFiles(String dirPath) {
        if (dirPath == null) {
            return;
        }
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        // listFiles returns null on an I/O error or when the directory cannot be read.
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    private static void deleteRecursively(File file) {
        // Children are removed first because File.delete fails on a directory that is not empty.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // A failure is only logged and the walk goes on, so an undeletable file also leaves its
        // parent directories in place.
        if (!file.delete()) {
            Log.d(TAG, "delete " + file.getPath() + " failed");
        }
    }
}
