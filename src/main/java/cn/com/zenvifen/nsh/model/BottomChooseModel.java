/*
 * Pairs an option's display text with the dialog click listener that runs when that option is
 * picked.
 */
package cn.com.zenvifen.nsh.model;

import android.content.DialogInterface;

public class BottomChooseModel {
    public String text;
    public DialogInterface.OnClickListener onClickListener;

    public BottomChooseModel(String text, DialogInterface.OnClickListener onClickListener) {
        this.text = text;
        this.onClickListener = onClickListener;
    }
}
