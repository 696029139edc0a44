/*
 * Shows a message with one confirm button that closes the dialog. setMessage returns the dialog so
 * calls can be chained, for example new NormalDialog(activity).setMessage(text).show().
 */
package cn.com.zenvifen.nsh.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.com.zenvifen.nsh.R;

public class NormalDialog extends BaseDialog implements View.OnClickListener{

    private TextView messageTV;

    public NormalDialog(Activity context) {
        super(context, R.layout.dialog_normal);
        messageTV = mLayout.findViewById(R.id.dialog_normal__message);
        mLayout.findViewById(R.id.dialog_normal__confirm).setOnClickListener(this);
    }

    public NormalDialog setMessage(String message) {
        messageTV.setText(message);
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_normal__confirm) {
            dialog.dismiss();
        }
    }
}
