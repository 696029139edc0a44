/*
 * Lists devices found by a UDP scan and lets the user pick one to connect to. Tapping the scan
 * text clears the list, swaps the text for a spinner and starts UdpScanner. Its callbacks add
 * devices as they arrive and restore the text when the scan ends, with list refreshes and view
 * changes posted to the UI thread. Choosing a device records it in the static LastDevice and in
 * DeviceInfoManager, passes its IP to the DialogCallback, then stops the scan and dismisses the
 * dialog. Cancelling the dialog also stops the scan.
 */
package cn.com.zenvifen.nsh.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.zenvifen.nsh.BuildConfig;
import cn.com.zenvifen.nsh.R;
import cn.com.zenvifen.nsh.adapter.BaseAdapter;
import cn.com.zenvifen.nsh.adapter.DeviceAdapter;
import cn.com.zenvifen.nsh.data.DeviceInfo;
import cn.com.zenvifen.nsh.manager.DeviceInfoManager;
import cn.com.zenvifen.nsh.utils.UdpScanner;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDialog extends BaseDialog implements View.OnClickListener{

    /**
     * This field is static, so the last chosen device outlives this dialog and is shared by every
     * instance; it decides which busy device may still be chosen.
     */
    public static DeviceInfo LastDevice;

    UdpScanner udpScanner = new UdpScanner();

    /**
     * Backs the adapter; a clicked row is looked up here by its adapter position.
     */
    private List<DeviceInfo> list = new ArrayList<>();
    private DeviceAdapter adapter;
    private RecyclerView recyclerView;

    private TextView scanTV;
    private ProgressBar loadingPB;

    private DialogCallback callback;

    public DeviceListDialog(Activity context) {
        super(context, R.layout.dialog_device_list);

        // This runs when the user cancels with back or an outside touch, not on dismiss(), so the
        // selection path stops the scan itself.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                System.out.println(">>>>>> dialog cancel");
                if (udpScanner != null) {
                    udpScanner.stopScan();
                }
            }
        });

        scanTV = mLayout.findViewById(R.id.dialog_device_list__scan);
        scanTV.setOnClickListener(this);
        loadingPB = mLayout.findViewById(R.id.dialog_device_list__loading);
        // The spinner shows only while a scan runs, in place of the scan text.
        loadingPB.setVisibility(View.GONE);

        recyclerView = mLayout.findViewById(R.id.dialog_device_list__recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(mActivity);
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);

        adapter = new DeviceAdapter(list);
        adapter.setOnRecyclerViewItemChildClickListener(recyclerViewItemChildClickListener);
        recyclerView.setAdapter(adapter);
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            int padding = dp2px(20);
            params.width = dialog.getContext().getResources().getDisplayMetrics().widthPixels - padding * 2;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Skips a device the list already holds, judged by equals(), then refreshes the whole list on
     * the UI thread because scan results arrive through the scanner's callback.
     */
    public void addDevice(DeviceInfo info) {
        if (!list.contains(info)) {
            list.add(info);
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void clear() {
        list.clear();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Public, so callers can start a scan without a tap; the scan text stays hidden until scanOver
     * fires.
     */
    public void startScanDevice() {
        scanTV.setVisibility(View.GONE);
        loadingPB.setVisibility(View.VISIBLE);
        scanDevice();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_device_list__scan) {
            startScanDevice();
        }
    }

    private void scanDevice() {
        // Empties the list first so that each scan shows only its own results.
        clear();
        udpScanner.setOnScanListener(new UdpScanner.OnScanListener() {
            @Override
            public void onLog(String s) {

            }

            @Override
            public void scan(DeviceInfo deviceInfo) {
                addDevice(deviceInfo);
            }

            @Override
            public void scanOver() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanTV.setVisibility(View.VISIBLE);
                        loadingPB.setVisibility(View.GONE);
                    }
                });
            }
        });
        // Scans the build-configured address on port 34063.
        udpScanner.startScan(BuildConfig.SCAN_ADDRESS, 34063);
    }

    private int dp2px(int dp){
        return (int) (dp * dialog.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Handles taps on a row's connect view. A free device is always accepted. A busy device is
     * accepted only when LastDevice has a non-empty IP and matches the row by IP or by device
     * name; otherwise a toast says the device is busy. Example: if LastDevice has IP A, a busy row
     * with IP A is accepted, but a busy row with IP B and a different name is refused.
     */
    private BaseAdapter.OnRecyclerViewItemChildClickListener recyclerViewItemChildClickListener =
            new BaseAdapter.OnRecyclerViewItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseAdapter adapter, View view, int position) {
            System.out.println(">>>>>> " + position);
            if (view.getId() == R.id.item_device__connect) {
                DeviceInfo deviceInfo = list.get(position);

                if (!deviceInfo.isBusy()) {
                    // With no callback set, the choice is neither saved nor reported, yet the scan
                    // still stops and the dialog still closes.
                    if (callback != null) {
                        LastDevice = deviceInfo;
                        DeviceInfoManager.getInstance().saveDeviceInfo(LastDevice);
                        callback.onSelect(deviceInfo.getIp());
                    }
                    udpScanner.stopScan();
                    dialog.dismiss();
                } else {
                    // 设备忙时，只允许重新连接上次使用的设备
                    if (LastDevice == null) {
                        Toast.makeText(mActivity, "该设备正在工作，请更换其他设备", Toast.LENGTH_SHORT).show();
                    } else {
                        if (TextUtils.isEmpty(LastDevice.getIp())) {
                            Toast.makeText(mActivity, "该设备正在工作，请更换其他设备", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(LastDevice.getIp(), deviceInfo.getIp())
                                    || TextUtils.equals(LastDevice.getDeviceName(), deviceInfo.getDeviceName())) {
                            if (callback != null) {
                                // The tapped row replaces LastDevice, so a device that kept its
                                // name but changed its IP is saved with the new IP.
                                LastDevice = deviceInfo;
                                DeviceInfoManager.getInstance().saveDeviceInfo(LastDevice);
                                callback.onSelect(deviceInfo.getIp());
                            }
                            udpScanner.stopScan();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(mActivity, "该设备正在工作，请更换其他设备", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    public interface DialogCallback{
        void onSelect(String ip);
    }
}
