/*
 * Shows one loading dialog at a time, built in code as a dark rounded panel with a spinner and an
 * optional message, and records which Activity owns it. show and dismiss may be called from any
 * thread: show reposts itself to the Activity's UI thread and dismiss posts to the main looper, so
 * the dialog fields are changed only on the main thread. A second show for the same Activity while
 * the dialog is visible only updates the message and the cancelable flag; for a different Activity
 * the old dialog is dismissed first. dismissNow clears every field, so the next show builds a new
 * dialog.
 */
package cn.com.zenvifen.nsh.helper;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框，界面用代码创建
 */
public class ProgressDialogHelper {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Dialog dialog;
    /**
     * Kept so that a show for the same Activity reuses the visible dialog, while a show for
     * another Activity replaces it with one created on that Activity.
     */
    private Activity dialogActivity;
    /**
     * Points into the current dialog's layout; updateMessage does nothing while it is null.
     */
    private TextView tvMessage;

    public void show(final Activity activity, final String message, final boolean cancelable) {
        if (activity == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(activity, message, cancelable);
                }
            });
            return;
        }
        // A window cannot be shown for a finishing or destroyed Activity, so the call is dropped.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            if (dialogActivity == activity) {
                // 已经显示，只更新内容
                updateMessage(message);
                dialog.setCancelable(cancelable);
                return;
            }
            // dismissNow resets the fields, and the code below then builds a dialog for the new
            // Activity.
            dismissNow();
        }

        // createDialog assigns tvMessage as a side effect, so updateMessage has to come after it.
        dialog = createDialog(activity);
        dialogActivity = activity;
        updateMessage(message);
        dialog.setCancelable(cancelable);
        // Touching outside never closes the dialog; when cancelable is true, only the back key
        // cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissNow();
                }
            });
            return;
        }
        dismissNow();
    }

    private void dismissNow() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 窗口已经不在了
            }
        }
        // The fields are cleared even when the dialog was no longer showing, for example after the
        // user cancelled it, so a later show always builds a new one.
        dialog = null;
        dialogActivity = null;
        tvMessage = null;
    }

    private void updateMessage(String message) {
        if (tvMessage == null) {
            return;
        }
        // A null or empty message hides the text, leaving only the spinner.
        if (TextUtils.isEmpty(message)) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setText(message);
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    private Dialog createDialog(Activity activity) {
        // Sizes are given in dp and scaled by density: at density 3, padding is 60px, the minimum
        // width 300px and the spinner 120 by 120px.
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        content.setMinimumWidth((int) (100 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC000000"));
        background.setCornerRadius(8 * density);
        content.setBackground(background);

        ProgressBar progressBar = new ProgressBar(activity);
        content.addView(progressBar, new LinearLayout.LayoutParams(
                (int) (40 * density), (int) (40 * density)));

        tvMessage = new TextView(activity);
        tvMessage.setTextColor(Color.WHITE);
        // setTextSize with a single argument uses sp units.
        tvMessage.setTextSize(14);
        tvMessage.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = (int) (12 * density);
        content.addView(tvMessage, textParams);

        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(content);
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A 0.2 dim amount only lightly darkens the Activity behind the panel.
            window.setDimAmount(0.2f);
        }
        return d;
    }
}
