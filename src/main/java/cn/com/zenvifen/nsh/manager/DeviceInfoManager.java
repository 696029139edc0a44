/*
 * Keeps one device info record in the "device_info" table through DataBaseManager.
 * DataBaseManager.init must run before init here creates the table. Reads and deletes target the
 * row whose id is 1.
 */
package cn.com.zenvifen.nsh.manager;

import android.content.Context;

import cn.com.zenvifen.nsh.data.DBDeviceInfo;
import cn.com.zenvifen.nsh.data.DeviceInfo;

public class DeviceInfoManager {
    private static final String DEVICE_INFO_TABLE = "device_info";

    private static DeviceInfoManager instance;
    public static DeviceInfoManager getInstance() {
        if (instance == null) {
            instance = new DeviceInfoManager();
        }
        return instance;
    }
    public void init(Context context) {
        DataBaseManager.getInstance().createTable(DEVICE_INFO_TABLE, DBDeviceInfo.INSTANCE);
    }

    /**
     * If no row with id 1 exists, the record is inserted. Otherwise, every field is written over
     * the row whose id equals deviceInfo.id.
     */
    public void saveDeviceInfo(DeviceInfo deviceInfo) {
        DeviceInfo result = getLastDeviceInfo();
        if (result == null) {
            DataBaseManager.getInstance().insertObject(deviceInfo, DBDeviceInfo.allFields(), DEVICE_INFO_TABLE);
        } else {
            DataBaseManager.getInstance().updateObject(deviceInfo, DBDeviceInfo.allFields(), DEVICE_INFO_TABLE, DBDeviceInfo.id.eq(deviceInfo.id));
        }
    }

    public DeviceInfo getLastDeviceInfo() {
        return DataBaseManager.getInstance().getObject(DBDeviceInfo.allFields(), DEVICE_INFO_TABLE, DBDeviceInfo.id.eq(1));
    }

    public void deleteDeviceInfo() {
        DataBaseManager.getInstance().deleteObjects(DEVICE_INFO_TABLE, DBDeviceInfo.id.eq(1));
    }
}
