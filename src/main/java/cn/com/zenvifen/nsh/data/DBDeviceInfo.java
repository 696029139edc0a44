/*
 * Maps DeviceInfo objects onto a WCDB table. The static block registers the column definitions,
 * and the Field constants name each column and carry a numeric id. extractObject and bindField
 * switch on that id to read a result row into a new object or to bind one property to a statement
 * parameter. The id column is a primary key without auto-increment, so each object must carry its
 * own id before it is inserted.
 */
package cn.com.zenvifen.nsh.data;

import com.tencent.wcdb.core.PreparedStatement;
import com.tencent.wcdb.orm.Binding;
import com.tencent.wcdb.orm.Field;
import com.tencent.wcdb.orm.TableBinding;
import com.tencent.wcdb.winq.ColumnConstraint;
import com.tencent.wcdb.winq.ColumnDef;
import com.tencent.wcdb.winq.ColumnType;

public class DBDeviceInfo implements TableBinding<DeviceInfo> {

    private static final Binding baseBinding = new Binding();

    /**
     * INSTANCE is declared before the Field constants because their initializers pass it in; if it
     * were placed after them, they would receive null.
     */
    public static final DBDeviceInfo INSTANCE = new DBDeviceInfo();
    /**
     * The third argument is the field id that extractObject and bindField switch on, so it must
     * stay unique and match their cases.
     */
    public static final Field<DeviceInfo> id = new Field<>("id", INSTANCE, 1,false, true);
    public static final Field<DeviceInfo> ip = new Field<>("ip", INSTANCE, 2,false, false);
    public static final Field<DeviceInfo> status = new Field<>("status", INSTANCE, 3,false, false);
    public static final Field<DeviceInfo> deviceName = new Field<>("deviceName", INSTANCE, 4,false, false);

    static {
        // Only id is marked as primary key; the other columns are Text with no constraint, so they
        // accept NULL.
        ColumnDef def0 = new ColumnDef(id, ColumnType.Integer);
        def0.constraint(new ColumnConstraint().primaryKey());
        baseBinding.addColumnDef(def0);

        baseBinding.addColumnDef(new ColumnDef(ip, ColumnType.Text));
        baseBinding.addColumnDef(new ColumnDef(status, ColumnType.Text));
        baseBinding.addColumnDef(new ColumnDef(deviceName, ColumnType.Text));
    }

    @Override
    public Class<DeviceInfo> bindingType() {
        return DeviceInfo.class;
    }

    @Override
    public Field<DeviceInfo>[] allBindingFields() {
        // Returns a new array on every call, in the same order as allFields.
        return new Field[]{id, ip, status, deviceName};
    }

    public static Field<DeviceInfo>[] allFields() {
        return new Field[]{id, ip, status, deviceName};
    }

    @Override
    public Binding baseBinding() {
        return baseBinding;
    }

    @Override
    public <R extends DeviceInfo> R extractObject(Field<DeviceInfo>[] fields, PreparedStatement stat, Class<R> type) throws ReflectiveOperationException {
        // The type needs an accessible no-argument constructor; otherwise this reflective call
        // throws.
        DeviceInfo obj = type.newInstance();
        // index is the column position in the result row and advances once per requested field, so
        // fields must list the columns in the order they were selected.
        int index = 0;
        for (Field<DeviceInfo> field : fields) {
            switch (field.getFieldId()) {
                case 1:
                    obj.id = stat.getInt(index);
                    break;
                case 2:
                    // A NULL column leaves the property at its default, which is null for a new
                    // object.
                    if (stat.getColumnType(index) != ColumnType.Null) {
                        obj.ip = stat.getText(index);
                    }
                    break;
                case 3:
                    if (stat.getColumnType(index) != ColumnType.Null) {
                        obj.status = stat.getText(index);
                    }
                    break;
                case 4:
                    if (stat.getColumnType(index) != ColumnType.Null) {
                        obj.deviceName = stat.getText(index);
                    }
                    break;
            }
            ++index;
        }
        return (R) obj;
    }

    @Override
    public void bindField(DeviceInfo obj, Field<DeviceInfo> field, int index, PreparedStatement stat) {
        switch (field.getFieldId()) {
            case 1:
                // Null strings are bound as SQL NULL in the cases below, so extractObject reads
                // them back as null.
                stat.bindInteger(obj.id, index);
                break;
            case 2:
                if (obj.ip != null) {
                    stat.bindText(obj.ip, index);
                } else  {
                    stat.bindNull(index);
                }
                break;
            case 3:
                if (obj.status != null) {
                    stat.bindText(obj.status, index);
                } else  {
                    stat.bindNull(index);
                }
                break;
            case 4:
                if (obj.deviceName != null) {
                    stat.bindText(obj.deviceName, index);
                } else  {
                    stat.bindNull(index);
                }
                break;
        }
    }

    @Override
    public boolean isAutoIncrement(DeviceInfo obj) {
        // Always false, so an insert writes whatever id the object holds.
        return false;
    }

    @Override
    public void setLastInsertRowId(DeviceInfo obj, long lastInsertRowId) {

    }
}
