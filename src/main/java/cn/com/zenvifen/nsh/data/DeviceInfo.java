/*
 * Holds one scanned embroidery machine's ip, status code and name. equals and hashCode use only ip
 * and deviceName, so repeated scan replies from the same device compare equal in sets or in list
 * lookups.
 */
package cn.com.zenvifen.nsh.data;

import android.text.TextUtils;

/**
 * 扫描到的绣花机设备
 */
public class DeviceInfo {

    /**
     * 上次使用的设备固定保存为第 1 行，DBDeviceInfo 不生成 id
     */
    public int id = 1;

    public String ip;

    /**
     * "00" 空闲，"01" 忙
     */
    public String status;

    public String deviceName;

    /**
     * DBDeviceInfo 通过反射创建实例，需要无参构造方法
     */
    public DeviceInfo() {
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isBusy() {
        // null status, and any code other than "01", counts as not busy.
        return TextUtils.equals(status, "01");
    }

    /**
     * 同一台设备：ip 与设备名都相同（扫描时一台设备会多次回复）
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) o;
        return TextUtils.equals(ip, other.ip) && TextUtils.equals(deviceName, other.deviceName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, with null counted as 0, so equal
        // devices always get equal hashes.
        int result = ip != null ? ip.hashCode() : 0;
        result = 31 * result + (deviceName != null ? deviceName.hashCode() : 0);
        return result;
    }
}
