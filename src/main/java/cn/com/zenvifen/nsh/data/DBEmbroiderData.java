/*
 * Maps EmbroiderData objects onto a WCDB table with an auto-incrementing integer primary key and
 * five text columns. The static block builds the column definitions once. extractObject turns a
 * result row into a new EmbroiderData, and bindField writes one property into a statement
 * parameter; both pick the property by the numeric id given to each Field constant.
 * isAutoIncrement treats an object whose id is 0 as new, and setLastInsertRowId copies the
 * inserted row id back into the object.
 */
package cn.com.zenvifen.nsh.data;

import com.tencent.wcdb.core.PreparedStatement;
import com.tencent.wcdb.orm.Binding;
import com.tencent.wcdb.orm.Field;
import com.tencent.wcdb.orm.TableBinding;
import com.tencent.wcdb.winq.ColumnConstraint;
import com.tencent.wcdb.winq.ColumnDef;
import com.tencent.wcdb.winq.ColumnType;

public class DBEmbroiderData implements TableBinding<EmbroiderData> {

    private static final Binding baseBinding = new Binding();

    /**
     * Must come before the Field constants, which pass INSTANCE to their constructors during
     * static initialization.
     */
    public static final DBEmbroiderData INSTANCE = new DBEmbroiderData();

    /**
     * The third argument is the id switched on in extractObject and bindField; ids 1 to 6 follow
     * the column order.
     */
    public static final Field<EmbroiderData> id = new Field<>("id", INSTANCE, 1,true, true);
    public static final Field<EmbroiderData> embroiderName = new Field<>("embroiderName", INSTANCE, 2, false, false);
    public static final Field<EmbroiderData> tabName = new Field<>("tabName", INSTANCE, 3, false, false);
    public static final Field<EmbroiderData> folderName = new Field<>("folderName", INSTANCE, 4, false, false);
    public static final Field<EmbroiderData> embroiderFileName = new Field<>("embroiderFileName", INSTANCE, 5, false, false);
    public static final Field<EmbroiderData> previewImageName = new Field<>("previewImageName", INSTANCE, 6, false, false);

    static {
        ColumnDef def0 = new ColumnDef(id, ColumnType.Integer);
        // Unlike DBDeviceInfo, the id column carries auto-increment, so the database can generate
        // keys for new rows.
        def0.constraint(new ColumnConstraint().primaryKey().autoIncrement());
        baseBinding.addColumnDef(def0);
        baseBinding.enableAutoIncrementForExistingTable();

        baseBinding.addColumnDef(new ColumnDef(embroiderName, ColumnType.Text));
        baseBinding.addColumnDef(new ColumnDef(tabName, ColumnType.Text));
        baseBinding.addColumnDef(new ColumnDef(folderName, ColumnType.Text));
        baseBinding.addColumnDef(new ColumnDef(embroiderFileName, ColumnType.Text));
        baseBinding.addColumnDef(new ColumnDef(previewImageName, ColumnType.Text));
    }

    @Override
    public Class<EmbroiderData> bindingType() {
        return EmbroiderData.class;
    }

    @Override
    public Field<EmbroiderData>[] allBindingFields() {
        // Holds the same six fields in the same order as allFields; a new array is built on each
        // call.
        return new Field[]{id, embroiderName, tabName, folderName, embroiderFileName, previewImageName};
    }

    public static Field<EmbroiderData>[] allFields() {
        return new Field[]{id, embroiderName, tabName, folderName, embroiderFileName, previewImageName};
    }

    @Override
    public Binding baseBinding() {
        return baseBinding;
    }

    @Override
    public <R extends EmbroiderData> R extractObject(Field<EmbroiderData>[] fields, PreparedStatement stat, Class<R> type) throws ReflectiveOperationException {
        // Relies on the public no-argument constructor of EmbroiderData.
        EmbroiderData obj = type.newInstance();
        // Position in the result row. It advances for every entry in fields, including ids with no
        // matching case, so fields must follow the selected column order.
        int index = 0;
        for (Field<EmbroiderData> field : fields) {
            switch (field.getFieldId()) {
                case 1:
                    // Read without a NULL check, unlike the text columns below.
                    obj.id = stat.getInt(index);
                    break;
                case 2:
                    // A NULL text column leaves the property null rather than setting an empty
                    // string.
                    if (stat.getColumnType(index) != ColumnType.Null) {
                        obj.embroiderName = stat.getText(index);
                    }
                    break;
                case 3:
                    if (stat.getColumnType(index) != ColumnType.Null) {
                        obj.tabName = stat.getText(index);
                    }
                    break;
                case 4:
                    if (stat.getColumnType(index) != ColumnType.Null) {
                        obj.folderName = stat.getText(index);
                    }
                    break;
                case 5:
                    if (stat.getColumnType(index) != ColumnType.Null) {
                        obj.embroiderFileName = stat.getText(index);
                    }
                    break;
                case 6:
                    if (stat.getColumnType(index) != ColumnType.Null) {
                        obj.previewImageName = stat.getText(index);
                    }
                    break;
            }
            ++index;
        }
        return (R) obj;
    }

    @Override
    public void bindField(EmbroiderData obj, Field<EmbroiderData> field, int index, PreparedStatement stat) {
        switch (field.getFieldId()) {
            case 1:
                stat.bindInteger(obj.id, index);
                break;
            case 2:
                // Null properties are bound as SQL NULL, so they read back as null.
                if (obj.embroiderName != null) {
                    stat.bindText(obj.embroiderName, index);
                } else  {
                    stat.bindNull(index);
                }
                break;
            case 3:
                if (obj.tabName != null) {
                    stat.bindText(obj.tabName, index);
                } else  {
                    stat.bindNull(index);
                }
                break;
            case 4:
                if (obj.folderName != null) {
                    stat.bindText(obj.folderName, index);
                } else  {
                    stat.bindNull(index);
                }
                break;
            case 5:
                if (obj.embroiderFileName != null) {
                    stat.bindText(obj.embroiderFileName, index);
                } else  {
                    stat.bindNull(index);
                }
                break;
            case 6:
                if (obj.previewImageName != null) {
                    stat.bindText(obj.previewImageName, index);
                } else  {
                    stat.bindNull(index);
                }
                break;
        }
    }

    @Override
    public boolean isAutoIncrement(EmbroiderData obj) {
        // Example: a new EmbroiderData() has id 0 and is reported as auto-increment, while an
        // object with id 5 is inserted with key 5.
        return obj.id == 0;
    }

    @Override
    public void setLastInsertRowId(EmbroiderData obj, long lastInsertRowId) {
        // The long row id is cast to int, so a value above Integer.MAX_VALUE would keep only its
        // low 32 bits.
        obj.id = (int) lastInsertRowId;
    }
}
