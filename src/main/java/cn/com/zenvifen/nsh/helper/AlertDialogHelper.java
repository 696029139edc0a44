/*
 * Shows an AlertDialog holding the given view, stretched to full width at the bottom of the screen
 * over a transparent window background, and returns it so the caller can dismiss it.
 */
package cn.com.zenvifen.nsh.helper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

/**
 * 对话框工具类
 */
public class AlertDialogHelper {

    /**
     * 在屏幕底部显示一个以 view 为内容的对话框
     */
    public static AlertDialog BottomDialogShow(Activity activity, View view, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(cancelable)
                .create();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent background and zero decor padding let the view's own background reach
            // the screen edges.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            // Full width plus BOTTOM gravity places it as a bottom sheet, and its height follows
            // the content.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        return dialog;
    }
}
