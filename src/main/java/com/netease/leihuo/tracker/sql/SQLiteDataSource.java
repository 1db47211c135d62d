/*
 * Opens or creates a SQLite file in the app's data directory. The constructor brings the schema to
 * version 2 through each Table's callbacks inside one transaction. Query rows are mapped onto
 * objects by matching column names to the declared field names of a target class and converting by
 * field type. Types it does not recognise are decoded as JSON through JsonUtil. Failures are
 * printed and turned into empty, null or false results rather than thrown.
 */
package com.netease.leihuo.tracker.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.netease.leihuo.tracker.json.JsonUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作
 * 
 */
public final class SQLiteDataSource {

    private static final String TAG = "DataSource";
    /**
     * Used only when ApplicationInfo.dataDir is empty, giving "/data/data/<package>/<dbName>".
     */
    private static final String DATA_DIR = "/data/data"; // dataDir 为空时使用的默认目录
    /**
     * A newly created SQLite file reports user_version 0, so this value means no tables exist yet.
     */
    private static final int initialVersion = 0;
    /**
     * Set by the constructor and used by every query and execute call, so none of them work before
     * construction completes.
     */
    public SQLiteDatabase database;

    public SQLiteDataSource(Context context, String dbName, Table[] tables) {

        Context cxt = context.getApplicationContext();
        String dataDir = context.getApplicationInfo().dataDir;
        dataDir = TextUtils.isEmpty(dataDir) ? (DATA_DIR + "/" + cxt.getPackageName()) : dataDir;

        String dbPath = new File(dataDir, dbName).getAbsolutePath();
        database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        int version = database.getVersion();
        database.beginTransaction();
        try {
            // Traced by stored version: 0 creates every table, 1 calls upgradeTables with 1, 3 or
            // more goes to downgradeTables, and 2 changes nothing.
            switch (version) {
                // 初始化
                case initialVersion:
                    createTables(tables, database);
                    break;
                default:
                    if (2 > version) {
                        upgradeTables(tables, database, version);
                    } else if (2 < version) {
                        downgradeTables(tables);
                    }
                    break;
            }
            // The version stamp sits inside the transaction. An exception skips
            // setTransactionSuccessful, so endTransaction rolls back both the table changes and
            // the stamp, and the next construction retries the same path.
            database.setVersion(2);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    private void open(Context context, String dbName, int version, Table[] tables) {

        Context cxt = context.getApplicationContext();
        String dataDir = context.getApplicationInfo().dataDir;
        dataDir = TextUtils.isEmpty(dataDir) ? (DATA_DIR + "/" + cxt.getPackageName()) : dataDir;

        String dbPath = new File(dataDir, dbName).getAbsolutePath();
        database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        int currentVersion = database.getVersion();
        database.beginTransaction();
        try {
            // Unlike the constructor, a stored version equal to a target of 0 still runs
            // createTables, so every such open recreates the tables.
            if (currentVersion != version) {
                switch (currentVersion) {
                    // 初始化:新数据库
                    case initialVersion:
                        createTables(tables, database);
                        break;

                    default:
                        if (version > currentVersion) {
                            upgradeTables(tables, database, currentVersion);
                        } else if (version < currentVersion) {
                            downgradeTables(tables);
                        }
                        break;
                }
            } else if (version == initialVersion) {
                createTables(tables, database);
            }
            database.setVersion(version);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    private void closeDatabase() {
        database.close();
        database.releaseReference();
    }

    /**
     * The whole result is mapped before the first row is taken. Adding LIMIT 1 to the SQL avoids
     * mapping rows that are then dropped. Null means either no rows or a failure.
     */
    public final <T> T queryOne(String sql, String[] parameters, Class<T> clazz) {
        try {
            List<T> data = queryList(sql, parameters, clazz);
            return data.isEmpty() ? null : data.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private <T> List<T> queryAll(String sql, Class<T> clazz) {
        return queryList(sql, new String[]{}, clazz);
    }

    @SuppressWarnings({"unchecked"})
    public final <T> List<T> queryList(String sql, String[] parameters, Class<T> clazz) {
        List<T> data = new ArrayList<>();
        Field[] fields = clazz.getDeclaredFields();
        // A class with no declared fields returns an empty list without running the query.
        // Inherited fields are never filled because getDeclaredFields excludes them.
        if (fields.length == 0) {
            return data;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, parameters);
            while (cursor.moveToNext()) {
                // Needs an accessible no-argument constructor. If instantiation fails, the outer
                // catch ends the loop with the rows mapped so far.
                T instance = clazz.newInstance();
                for (Field field : fields) {
                    // 根据字段名称获取对应索引
                    int index = cursor.getColumnIndex(field.getName());
                    // A column missing from the result (index -1) leaves the field at its default.
                    if (index >= 0) {
                        try {
                            field.setAccessible(true);
                            // The test runs from field type to value type. A field declared as
                            // Object or CharSequence also receives the string, and a Number field
                            // falls to the Long branch.
                            if (field.getType().isAssignableFrom(String.class)) {
                                field.set(instance, cursor.getString(index));
                            } else if (field.getType().isAssignableFrom(Long.class)
                                    || field.getType().isAssignableFrom(long.class)) {
                                field.set(instance, cursor.getLong(index));
                            } else if (field.getType().isAssignableFrom(Integer.class)
                                    || field.getType().isAssignableFrom(int.class)) {
                                field.set(instance, cursor.getInt(index));
                            } else if (field.getType().isAssignableFrom(Short.class)
                                    || field.getType().isAssignableFrom(short.class)) {
                                field.set(instance, cursor.getShort(index));
                            } else if (field.getType().isAssignableFrom(Double.class)
                                    || field.getType().isAssignableFrom(double.class)) {
                                field.set(instance, cursor.getDouble(index));
                            } else if (field.getType().isAssignableFrom(Float.class)
                                    || field.getType().isAssignableFrom(float.class)) {
                                field.set(instance, cursor.getFloat(index));
                            } else if (field.getType().isAssignableFrom(List.class)) {
                                String s = cursor.getString(index);
                                continue;
                            } else {
                                // Any other field type is rebuilt from JSON text stored in the
                                // column.
                                String json = cursor.getString(index);
                                field.set(instance, JsonUtil.fromJson(json, field.getType()));
                            }
                        } catch (Exception e) {
                            // A failed field is printed and skipped, and the row is still added
                            // with that field at its default.
                            e.printStackTrace();
                        }
                    }
                }
                data.add(instance);
            }
        } catch (Exception e) {
            // A failure part way through returns the rows already built. The caller cannot tell
            // this apart from a shorter result.
            e.printStackTrace();
        } finally {
            // The cursor is closed on both success and failure, so an error never leaves it open.
            if (null != cursor) {
                cursor.close();
            }
            cursor = null;
        }
        return data;
    }

    /**
     * Placeholders in the SQL are bound to the parameters in order. The result is true only when
     * execSQL does not throw.
     */
    public final boolean execute(String sql, Object[] parameters) {
        try {
            database.execSQL(sql, parameters);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies the same type-directed conversion as queryList to a single field, and returns early
     * when the column is absent.
     */
    private static <T> void setFieldFromCursor(Cursor cur, Field field, T model) {
        final int index = cur.getColumnIndex(field.getName());
        if (index < 0) {
            return;
        }
        try {
            field.setAccessible(true);
            if (field.getType().isAssignableFrom(String.class)) {
                field.set(model, cur.getString(index));
            } else if (field.getType().isAssignableFrom(Long.class)
                    || field.getType().isAssignableFrom(long.class)) {
                field.set(model, cur.getLong(index));
            } else if (field.getType().isAssignableFrom(Integer.class)
                    || field.getType().isAssignableFrom(int.class)) {
                field.set(model, cur.getInt(index));
            } else if (field.getType().isAssignableFrom(Short.class)
                    || field.getType().isAssignableFrom(short.class)) {
                field.set(model, cur.getShort(index));
            } else if (field.getType().isAssignableFrom(Double.class)
                    || field.getType().isAssignableFrom(double.class)) {
                field.set(model, cur.getDouble(index));
            } else if (field.getType().isAssignableFrom(Float.class)
                    || field.getType().isAssignableFrom(float.class)) {
                field.set(model, cur.getFloat(index));
            } else if (field.getType().isAssignableFrom(List.class)) {
                String s = cur.getString(index);
            } else {
                String json = cur.getString(index);
                Object instance = JsonUtil.fromJson(json, field.getType());
                field.set(model, instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 创建
     *
     * @param database 数据库
     */
    private static void createTables(Table[] tabs, SQLiteDatabase database) {
        // A null array does nothing. Tables run in array order inside the caller's transaction,
        // and a throw from any table stops the rest and leads to a rollback.
        if (null == tabs) {
            return;
        }
        for (Table table : tabs) {
            new StringBuilder("onCreate table:").append(table.getTableName());
            table.onCreate(database);
        }

    }

    /**
     * 升级
     *
     * @param database 数据库
     * @param version  当前版本号
     */
    private static void upgradeTables(Table[] tabs, SQLiteDatabase database, int version) {
        // Each table receives the old stored version, for example 1, not the target, so the table
        // itself decides which changes to apply.
        if (null == tabs) {
            return;
        }
        for (Table table : tabs) {
            new StringBuilder("onUpgrade table:").append(table.getTableName());
            table.onUpgrade(database, version);
        }
    }

    /**
     * 版本降级
     */
    private static void downgradeTables(Table[] tabs) {
        // Only reads each table's name, so a file stamped with a newer version keeps its schema
        // while the constructor stamps it as version 2.
        if (null == tabs) {
            return;
        }
        for (Table table : tabs) {
            new StringBuilder("onDowngrade table:").append(table.getTableName());
        }
    }
}
