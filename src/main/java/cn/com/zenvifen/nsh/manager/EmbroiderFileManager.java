/*
 * Stores each embroidery pattern as a data file plus a preview image in its own random-UUID folder
 * under <filesDir>/embroider, and records the names in a database table so the files can be found
 * again. init must run first: it sets the static root path and creates the table through
 * DataBaseManager. Patterns arrive either as base64 strings through saveEmbroider, or as two URLs
 * downloaded one after the other with OkHttp. In both paths, the row is inserted only after the
 * files are written. clear removes the folder tree but not the table rows.
 */
package cn.com.zenvifen.nsh.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.com.zenvifen.nsh.data.DBEmbroiderData;
import cn.com.zenvifen.nsh.data.EmbroiderData;
import cn.com.zenvifen.nsh.model.HDownloadDstArgs;
import cn.com.zenvifen.nsh.model.HSaveDstArgs;
import cn.com.zenvifen.nsh.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * description: 缝纫机刺绣文件管理
 */
public class EmbroiderFileManager {
    private static final String EMBROIDER_FILE_TABLE = "sewing_family";

    /**
     * This is static and set only by init, so getEmbroiderPath returns null until init has run.
     */
    private static String embroiderPath;

    private static EmbroiderFileManager instance;

    public static EmbroiderFileManager getInstance() {
        if (instance == null) {
            instance = new EmbroiderFileManager();
        }
        return instance;
    }

    public void init(Context context) {
        embroiderPath = context.getFilesDir() + "/embroider";
        createDir();
        DataBaseManager.getInstance().createTable(EMBROIDER_FILE_TABLE, DBEmbroiderData.INSTANCE);
    }

    private void createDir() {
        File file = new File(embroiderPath);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    public static String getEmbroiderPath() {
        return embroiderPath;
    }

    /**
     * Returns true only when every check passes: both lengths are within the limit, the folder
     * exists, and each non-empty payload was written. An empty base64 string skips writing that
     * file without failing, and its file name is still stored in the row.
     */
    public boolean saveEmbroider(String embroiderName, String tabName, String dstFileName, String previewImageFileName, String dstFileBase64, String previewImageBase64) {
        boolean result = true;
        // 拒绝保存超出长度限制的base64数据
        if (!TextUtils.isEmpty(dstFileBase64)) {
            // The limit applies to the encoded string's character count, not to the decoded bytes.
            if (dstFileBase64.length() > 6973030L) {
                System.err.println("dst文件base64超出5MB限制，拒绝保存");
                result = false;
            }
        }
        if (!TextUtils.isEmpty(previewImageBase64)) {
            if (previewImageBase64.length() > 6973030L) {
                System.err.println("预览图base64超出5MB限制，拒绝保存");
                result = false;
            }
        }
        EmbroiderData data = new EmbroiderData();
        data.embroiderName = embroiderName;
        data.tabName = tabName;
        // Each save gets a fresh UUID folder, so two patterns with the same file names don't
        // overwrite each other.
        data.folderName = UUID.randomUUID().toString();
        data.embroiderFileName = dstFileName;
        data.previewImageName = previewImageFileName;

        File destFolder = new File(embroiderPath, data.folderName);
        if (!destFolder.exists()) {
            if (!destFolder.mkdirs()) {
                result = false;
            }
        }
        if (result) {
            File dstFile = new File(destFolder, data.embroiderFileName);
            if (!TextUtils.isEmpty(dstFileBase64)) {
                // Canonical paths stop a name containing ".." from writing outside the pattern
                // folder. For example, with folder /x/embroider/abc and name "../y.dst", the path
                // resolves to /x/embroider/y.dst. That does not start with "/x/embroider/abc/", so
                // result becomes false and nothing is written.
                if (!isInsideFolder(destFolder, dstFile)) {
                    result = false;
                } else if (!FileUtils.writeBase64ToFile(dstFile, dstFileBase64)) {
                    result = false;
                }
            }
            File previewImageFile = new File(destFolder, data.previewImageName);
            if (!TextUtils.isEmpty(previewImageBase64)) {
                if (!isInsideFolder(destFolder, previewImageFile)) {
                    result = false;
                } else if (!FileUtils.writeBase64ToFile(previewImageFile, previewImageBase64)) {
                    result = false;
                }
            }
        }


        // A failed save never adds a row, so queryAllPattern only lists patterns whose files were
        // all written.
        if (result) {
            DataBaseManager.getInstance().insertObject(data, DBEmbroiderData.allFields(), EMBROIDER_FILE_TABLE);
        } else {
            System.out.println("文件目录/文件写入失败，放弃入库：" + destFolder.getAbsolutePath());
        }
        return result;
    }

    public boolean saveEmbroider(HSaveDstArgs model) {
        return saveEmbroider(model.embroiderName, model.tabName, model.dstName, model.previewImageName, model.dstBase64, model.previewImageBase64);
    }

    public List<EmbroiderData> queryAllPattern() {
        return DataBaseManager.getInstance().getAllObject(DBEmbroiderData.allFields(), EMBROIDER_FILE_TABLE);
    }

    /**
     * 下载dst
     * @param context
     * @param model
     * @param callback
     */
    public void downloadEmbroider(Context context, HDownloadDstArgs model, DownloadCallback callback) {
        // Both URLs must be present before anything is created. Each failure is reported once
        // through callback.onFail with a message, and the method then returns.
        if (TextUtils.isEmpty(model.dstUrl)) {
            callback.onFail("dst文件不存在");
            return;
        }
        if (TextUtils.isEmpty(model.previewImageUrl)) {
            callback.onFail("预览图不存在");
            return;
        }

        String embroiderName = model.embroiderName;
        String tabName = model.tabName;
        // Each file name is the last path segment of its URL, with any query string cut off; see
        // getFileNameFromUrl.
        String dstName = getFileNameFromUrl(model.dstUrl);
        String previewImageName = getFileNameFromUrl(model.previewImageUrl);

        String folderName = UUID.randomUUID().toString();
        File destFolder = new File(embroiderPath, folderName);
        if (!destFolder.exists()) {
            if (!destFolder.mkdirs()) {
                callback.onFail("文件夹创建失败，请稍后再试");
                return;
            }
        }

        // The preview download starts only after the data file succeeds, and the row is inserted
        // only after both succeed. These callbacks run on OkHttp's background thread, so callers
        // must switch threads before touching views.
        downloadFile(context, model.dstUrl, destFolder.getPath(), dstName, new DownloadCallback() {
            @Override
            public void onSuccess() {
                downloadFile(context, model.previewImageUrl, destFolder.getPath(), previewImageName, new DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        EmbroiderData data = new EmbroiderData();
                        data.embroiderName = embroiderName;
                        data.tabName = tabName;
                        data.folderName = folderName;
                        data.embroiderFileName = dstName;
                        data.previewImageName = previewImageName;
                        DataBaseManager.getInstance().insertObject(data, DBEmbroiderData.allFields(), EMBROIDER_FILE_TABLE);

                        callback.onSuccess();
                    }

                    @Override
                    public void onFail(String msg) {
                        callback.onFail(msg);
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(msg);
            }
        });
    }

    private void downloadFile(Context context, String url, String destFolderPath, String fileName, DownloadCallback callback) {
        // A new client is built for each download. The call is enqueued and this method returns at
        // once; the result reaches callback later.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail("下载失败，请稍后再试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response is closed here because its body is never read. For a
                // successful response, the try-with-resources below closes the body stream.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFail("下载失败，请稍后再试");
                    return;
                }
                File dstFile = new File(destFolderPath, fileName);
                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(dstFile)) {
                    // Copies in 4 KB chunks until read returns -1 at the end of the stream. A read
                    // or write error reports failure instead of success.
                    byte[] buffer = new byte[1024 * 4];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                } catch (IOException e) {
                    callback.onFail("下载失败，请稍后再试");
                    return;
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * 删除所有刺绣文件
     */
    public void clear() {
        deleteDirWithFile(new File(embroiderPath));
    }

    /**
     * Children are deleted depth first, because File.delete only removes a directory once it is
     * empty. The method returns quietly when dir is null, missing or not a directory.
     */
    private void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                file.delete(); // 删除所有文件
            } else if (file.isDirectory()) {
                deleteDirWithFile(file); // 递规的方式删除文件夹
            }
        }
        dir.delete();// 删除目录本身
    }

    /**
     * 下载文件结果回调
     */
    public interface DownloadCallback {
        void onSuccess();

        void onFail(String msg);
    }

    /**
     * Adding the separator means only a real child matches; otherwise folder /a/b would also match
     * a file in the sibling /a/bc. Canonical paths resolve ".." and links, and an IOException
     * counts as outside the folder.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For example, "a/b/flower.dst?v=2" gives "flower.dst". A URL with no slash keeps everything
     * before "?", and null or empty input gives "".
     */
    private String getFileNameFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int index = url.lastIndexOf("/");
        if (index != -1) {
            url = url.substring(index + 1);
        }
        index = url.indexOf("?");
        if (index != -1) {
            url = url.substring(0, index);
        }
        return url;
    }

}
