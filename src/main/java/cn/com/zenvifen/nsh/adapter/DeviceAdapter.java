/*
 * Fills each device row with its IP, its name, a colour-coded status, a marker for the device last
 * used and a connect button. Each step reads only the DeviceInfo and the static
 * DeviceListDialog.LastDevice, so every bind redraws the whole row. The status code drives two
 * views together: the label here and the button's visibility in setConnectButtonView.
 */
package cn.com.zenvifen.nsh.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.data.DeviceInfo;
import cn.com.zenvifen.nsh.dialog.DeviceListDialog;

import java.util.List;

public class DeviceAdapter extends BaseAdapter<DeviceInfo> {

    public DeviceAdapter(List<DeviceInfo> deviceInfoList) {
        super(R.layout.item_device, deviceInfoList);

    }

    @Override
    protected void convert(BaseViewHolder holder, DeviceInfo deviceInfo, int position) {
        // An empty IP or name shows no text, so a reused row keeps nothing of its last device.
        holder.setText(R.id.item_device__ip, deviceInfo.getIp());
        holder.setText(R.id.item_device__device_name, deviceInfo.getDeviceName());
        setStatusView(holder, deviceInfo);
        setLastDeviceInfoView(holder, deviceInfo);
        setConnectButtonView(holder, deviceInfo);
    }

    private void setStatusView(@NonNull BaseViewHolder holder, DeviceInfo deviceInfo) {
        // An empty status clears the label; setConnectButtonView hides the button in that case.
        if (TextUtils.isEmpty(deviceInfo.getStatus())) {
            holder.setText(R.id.item_device__status, "");
            return;
        }
        TextView statusTextView = (TextView) holder.getView(R.id.item_device__status);
        // Status "00" shows 空闲 (idle) in green, "01" shows 忙 (busy) in red, and any other
        // non-empty code, for example "02", shows 未知 (unknown) in black.
        if (TextUtils.equals(deviceInfo.getStatus(), "00")) {
            statusTextView.setText("空闲");
            statusTextView.setTextColor(statusTextView.getContext().getColor(R.color.green_519472));
        } else if (TextUtils.equals(deviceInfo.getStatus(), "01")) {
            statusTextView.setText("忙");
            statusTextView.setTextColor(statusTextView.getContext().getColor(R.color.red));
        } else {
            statusTextView.setText("未知");
            statusTextView.setTextColor(statusTextView.getContext().getColor(R.color.black_333333));
        }
    }

    private void setConnectButtonView(@NonNull BaseViewHolder holder, DeviceInfo deviceInfo) {
        Button connectButton = (Button) holder.getView(R.id.item_device__connect);
        // The listener is attached again on every bind, whatever the status, so a hidden button
        // carries one too.
        holder.setOnClickListener(R.id.item_device__connect, new OnItemChildClickListener());
        if (TextUtils.isEmpty(deviceInfo.getStatus())) {
            connectButton.setVisibility(View.INVISIBLE);
        } else {
            // 忙的设备也显示连接按钮，由 DeviceListDialog 决定能否重连（只允许上次使用的设备）
            if (TextUtils.equals(deviceInfo.getStatus(), "00") || deviceInfo.isBusy()) {
                connectButton.setVisibility(View.VISIBLE);
            } else {
                connectButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setLastDeviceInfoView(@NonNull BaseViewHolder holder, DeviceInfo deviceInfo) {
        // With no last device recorded, the marker is hidden on every row.
        if (DeviceListDialog.LastDevice == null) {
            holder.setVisible(R.id.item_device__last, false);
        } else {
            // Both IP and name must match, so a device at the same IP under a different name is
            // not marked as last used.
            if (TextUtils.equals(deviceInfo.getIp(), DeviceListDialog.LastDevice.getIp()) && TextUtils.equals(deviceInfo.getDeviceName(), DeviceListDialog.LastDevice.getDeviceName())) {
                holder.setVisible(R.id.item_device__last, true);
            } else {
                holder.setVisible(R.id.item_device__last, false);
            }
        }
    }

}
