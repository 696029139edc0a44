/*
 * Wraps an AlertDialog built from an inflated layout with the general dialog theme, so subclasses
 * can find their views in mLayout. The constructor inflates the layout and creates the dialog,
 * which means subclasses can use dialog and mLayout right after super(). show() then sets the
 * window to the screen width less a 20dp margin on each side, over a transparent background.
 */
package cn.com.zenvifen.nsh.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import cn.com.zenvifen.nsh.R;

public class BaseDialog {

    protected Activity mActivity;
    protected View mLayout;
    protected AlertDialog dialog;

    public BaseDialog(Activity context, int layoutId) {
        mActivity = context;
        mLayout = setContentView(layoutId);
    }

    protected View setContentView(int layoutId) {
        View contentView = LayoutInflater.from(mActivity).inflate(layoutId, null);
        dialog = new AlertDialog.Builder(mActivity, R.style.Theme_GeneralDialog).create();
        dialog.setView(contentView);
        dialog.setCancelable(true);
        return contentView;
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            int padding = dp2px(20);
            // Example: on a 1080px-wide screen at density 2.75 the padding is 55, so the dialog is
            // 970px wide.
            params.width = dialog.getContext().getResources().getDisplayMetrics().widthPixels - padding * 2;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private int dp2px(int dp){
        // Rounds to the nearest pixel by adding 0.5 before truncating: 20dp at density 1.5 is
        // 30.5, which gives 30.
        return (int) (dp * dialog.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public AlertDialog getDialog() {
        return dialog;
    }
}
