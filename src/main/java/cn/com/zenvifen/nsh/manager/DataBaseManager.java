/*
 * Wraps a single WCDB Database stored under the app's files directory, reached through a lazily
 * created singleton. init must run before any other method, because every call goes straight to
 * the database field, which stays null until then. The methods pass table creation, inserts,
 * selects, updates and deletes through to WCDB. getObject and both deleteObjects methods catch any
 * exception, print it and carry on; the other methods let exceptions from the library reach the
 * caller.
 */
package cn.com.zenvifen.nsh.manager;

import android.content.Context;

import com.tencent.wcdb.core.Database;
import com.tencent.wcdb.orm.Field;
import com.tencent.wcdb.orm.TableBinding;
import com.tencent.wcdb.winq.Expression;
import com.tencent.wcdb.winq.OrderingTerm;

import java.io.File;
import java.util.List;

public class DataBaseManager {
    private Database database;

    private static DataBaseManager instance;
    /**
     * The instance is created on the first call, but init still has to be called on it.
     */
    public static DataBaseManager getInstance() {
        if (instance == null) {
            instance = new DataBaseManager();
        }
        return instance;
    }
    public void init(Context context) {
        // The database file is at <filesDir>/db/sewing_family.db. mkdir only creates the last
        // folder, which is enough because getFilesDir already makes the files directory.
        String dbPath = context.getFilesDir() + "/db";
        File dbFolder = new File(dbPath);
        if (!dbFolder.exists()) {
            dbFolder.mkdir();
        }
        database = new Database(dbPath + "/sewing_family.db");
    }

    public void createTable(String tableName, TableBinding binding) {
        database.createTable(tableName, binding);
    }

    public <T> void insertObject(T object, Field<T>[] fields, String tableName) {
        database.insertObject(object, fields, tableName);
    }

    public <T> List<T> getAllObject(Field<T>[] fields, String tableName) {
        return database.getAllObjects(fields, tableName);
    }

    /**
     * Works like the two-argument form, but builds a select statement so rows come back in
     * orderingTerm order.
     */
    public <T> List<T> getAllObject(Field<T>[] fields, String tableName, OrderingTerm orderingTerm) {
        return database.prepareSelect()
                .select(fields)
                .from(tableName)
                .orderBy(orderingTerm)
                .allObjects();
    }

    /**
     * Any exception from the query is printed and turned into a null return.
     */
    public <T> T getObject(Field<T>[] fields, String tableName, Expression expression) {
        try {
            return database.getFirstObject(fields, tableName, expression);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public <T> List<T> getObjects(Field<T>[] fields, String tableName, Expression expression) {
        return database.getAllObjects(fields, tableName, expression);
    }

    public <T> void updateObject(T object, Field<T>[] fields, String tableName, Expression expression) {
        database.updateObject(object, fields, tableName, expression);
    }

    public <T> void deleteObjects(String tableName, Expression expression) {
        try {
            database.deleteObjects(tableName, expression);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with only a table name, this deletes every row in that table.
     */
    public void deleteObjects(String tableName) {
        try {
            database.deleteObjects(tableName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
