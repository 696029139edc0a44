/*
 * Downloads an APK with OkHttp into the app's external "apk" directory, shows the percentage done,
 * and then offers an install button. startDownloadApk resets the progress views, checks the target
 * path and enqueues the request. The callback streams the body to the file on OkHttp's thread and
 * posts view changes to the UI thread. isDownloading blocks a second start while a download runs,
 * and dismiss() cancels the call, which ends the pending callback with a failure.
 */
package cn.com.zenvifen.nsh.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.utils.ApkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadDialog extends BaseDialog implements View.OnClickListener {

    private Call mDownloadCall;

    private ViewSwitcher mViewSwitcher;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private Button mBtnCancel;
    private Button mBtnInstall;

    /**
     * Set when a download starts and cleared on every end: success, failure, bad response,
     * rejected path or dismiss.
     */
    private boolean isDownloading = false;
    private File mApkFile;

    public DownloadDialog(Activity context) {
        super(context, R.layout.dialog_download);
        // Overrides the base class's cancelable setting, so back and outside taps cannot close the
        // dialog during a download.
        dialog.setCancelable(false);

        mViewSwitcher = mLayout.findViewById(R.id.dialog_download__view_switcher);
        mProgressBar = mLayout.findViewById(R.id.dialog_download__progressbar);
        mProgressText = mLayout.findViewById(R.id.dialog_download__progress_text);
        mBtnCancel = mLayout.findViewById(R.id.dialog_download__btn_cancel);
        mBtnInstall = mLayout.findViewById(R.id.dialog_download__btn_install);
        mBtnCancel.setOnClickListener(this);
        mBtnCancel.setVisibility(View.INVISIBLE);
        mBtnInstall.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_download__btn_cancel:
                dismiss();
                break;
            case R.id.dialog_download__btn_install:
                ApkUtils.installApk(mActivity, mApkFile);
                dismiss();
                break;
        }
    }

    public void startDownloadApk(String downloadUrl, String apkName) {
        if (isDownloading) {
            return;
        }
        isDownloading = true;

        // Child 0 holds the progress views; child 1 is shown only after a download completes.
        mViewSwitcher.setDisplayedChild(0);
        mProgressBar.setProgress(0);
        mProgressText.setText("0%");

        File dir = mActivity.getExternalFilesDir("apk");
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        mApkFile = new File(dir, apkName);
        // Stops an apkName that resolves outside the directory, such as one containing "../",
        // before any request is made.
        if (!isInsideDir(dir, mApkFile)) {
            isDownloading = false;
            dismiss();
            return;
        }

        System.out.println(">>>>>> apk Path: " + mApkFile.getPath());

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(downloadUrl).build();
        mDownloadCall = client.newCall(request);
        mDownloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isDownloading = false;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadDialog.this.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An error status or a missing body ends the download without writing anything.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    isDownloading = false;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadDialog.this.dismiss();
                        }
                    });
                    return;
                }

                // contentLength() is -1 when the server sends no length, and that turns off the
                // progress updates below.
                long totalSize = response.body().contentLength();
                long currentSize = 0;
                int progress = 0;

                InputStream is = response.body().byteStream();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mApkFile);
                    byte[] buffer = new byte[8192];
                    int readSize;
                    // Reads in 8 KB chunks. A cancel from dismiss() makes read throw, which lands
                    // in the catch and deletes the partial file.
                    while ((readSize = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, readSize);
                        currentSize += readSize;

                        if (totalSize > 0) {
                            // Percent done, posted only when it changes; for example, 3,000,000 of
                            // 6,000,000 bytes gives 50, and the many reads that stay within one
                            // percent post nothing.
                            int n = (int) (currentSize * 100 / totalSize);
                            if (n != progress) {
                                progress = n;
                                updateProgress(progress);
                            }
                        }
                    }
                    fos.flush();

                    isDownloading = false;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mViewSwitcher.setDisplayedChild(1);
                        }
                    });
                } catch (IOException e) {
                    // 未下载完的安装包不留下
                    mApkFile.delete();
                    isDownloading = false;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadDialog.this.dismiss();
                        }
                    });
                } finally {
                    // Closes the file, the body stream and the response whether the copy succeeded
                    // or failed.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        is.close();
                        response.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. Example: for dir
     * /x/apk the base is /x/apk/; a.apk resolves to /x/apk/a.apk and passes, while ../a.apk
     * resolves to /x/a.apk and fails. The trailing separator stops a sibling such as /x/apk2 from
     * matching. With no directory the file is just File(apkName), which passes only when the name
     * has no parent part. A failed path lookup returns false.
     */
    private static boolean isInsideDir(File dir, File file) {
        if (dir == null) {
            return file.getParentFile() == null;
        }
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called from the download thread, so the view update is posted to the UI thread.
     */
    private void updateProgress(int progress) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(progress);
                mProgressText.setText(progress + "%");
            }
        });
    }

    /**
     * Usable from any path: it cancels the call if it is still live, which stops a running
     * download, then clears the flag and closes the dialog.
     */
    public void dismiss() {
        if (mDownloadCall != null && !mDownloadCall.isCanceled()) {
            mDownloadCall.cancel();
        }
        isDownloading = false;
        dialog.dismiss();
    }
}
