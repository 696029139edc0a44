/*
 * Helpers for file URIs: one reads a URI's whole content into memory through the ContentResolver,
 * and the other picks a file name for it.
 */
package cn.com.zenvifen.nsh.utils;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class UriUtils {
    public static byte[] readUriToBytes(Context context, Uri fileUri) throws Exception {
        InputStream inputStream = context.getContentResolver().openInputStream(fileUri);

        int bytesRead;
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // Copies in 1024-byte chunks until read returns -1. The input stream is closed even when a
        // read throws, and the exception then propagates to the caller.
        byte[] data = new byte[1024];

        try {
            // 读取数据
            while ((bytesRead = inputStream.read(data)) != -1) {
                byteBuffer.write(data, 0, bytesRead);
            }
        } finally {
            // 关闭流
            inputStream.close();
        }
        byteBuffer.close();

        return byteBuffer.toByteArray();
    }

    public static String getFileNameFromUri(Uri uri) {
        String filePath = null;
        // Only file: URIs yield a name, their last path segment. content: and other schemes, or a
        // file URI with no last segment, fall back to "pattern.dst".
        if ("file".equals(uri.getScheme())) {
            filePath = uri.getLastPathSegment();
        }
        if (filePath == null) {
            return "pattern.dst";
        } else {
            return filePath;
        }
    }
}
