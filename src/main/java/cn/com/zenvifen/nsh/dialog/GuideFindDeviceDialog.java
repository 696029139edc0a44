/*
 * Asks the user to go and find a device, using confirm and cancel buttons. Confirm calls the
 * optional OnButtonListener before closing the dialog; cancel only closes it.
 */
package cn.com.zenvifen.nsh.dialog;

import android.app.Activity;
import android.view.View;

import cn.com.zenvifen.nsh.R;

// 引导寻找设备
public class GuideFindDeviceDialog extends BaseDialog implements View.OnClickListener {

    private OnButtonListener listener;

    public GuideFindDeviceDialog(Activity context) {
        super(context, R.layout.dialog_guide_find_device);
        mLayout.findViewById(R.id.dialog_guide_find_device__confirm).setOnClickListener(this);
        mLayout.findViewById(R.id.dialog_guide_find_device__cancel).setOnClickListener(this);
    }

    public void setListener(OnButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_guide_find_device__cancel:
                dialog.dismiss();
                break;
            case R.id.dialog_guide_find_device__confirm:
                // With no listener set, confirm only closes the dialog.
                if (listener != null) {
                    listener.confirm();
                }
                dialog.dismiss();
                break;
        }
    }

    /**
     * Receives one call per confirm tap, made before the dialog is dismissed.
     */
    public interface OnButtonListener {
        void confirm();
    }

}
