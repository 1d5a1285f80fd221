/*
 * ActiveAndroid stand-in (no registry serves it): what a Model class's annotations say about its
 * table (name, id column, column fields), and the conversion of field values to and from SQLite.
 * Columns may be int, long, boolean, double, float (or their boxes), String, Date or another
 * Model. Booleans are stored as 0/1, Dates as milliseconds and a Model by its id.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

    private final Class<?> type;
    private final String tableName;
    private final String idName;
    private final List<Field> fields = new ArrayList<Field>();
    private final List<String> columnNames = new ArrayList<String>();

    private TableInfo(Class<?> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : "Id";
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                // Fields of other types, such as enums, byte arrays, shorts or chars, are skipped
                // silently here, while ActiveAndroid stores them too.
                if (column == null || Modifier.isStatic(field.getModifiers()) || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
                columnNames.add(column.name().isEmpty() ? field.getName() : column.name());
            }
        }
    }

    public static synchronized TableInfo of(Class<?> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return tableName;
    }

    String getIdName() {
        return idName;
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fields.size(); i++) {
            // A Model column gets a plain INTEGER with no REFERENCES clause, while ActiveAndroid
            // declares it as a foreign key with the column's onDelete and onUpdate actions.
            sql.append(", ").append(columnNames.get(i)).append(' ').append(sqlType(fields.get(i).getType()));
            Column column = fields.get(i).getAnnotation(Column.class);
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
                || t == Boolean.class || t == Date.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return null;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < fields.size(); i++) {
                String arg = toArg(fields.get(i).get(model));
                if (arg == null) {
                    values.putNull(columnNames.get(i));
                } else {
                    values.put(columnNames.get(i), arg);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /**
     * The text SQLite gets for a value; the columns' INTEGER and REAL affinity turns numbers back
     * into numbers.
     */
    public static String toArg(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            return Long.toString(((Date) value).getTime());
        }
        if (value instanceof Model) {
            Long id = ((Model) value).getId();
            return id == null ? null : id.toString();
        }
        return value.toString();
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = (T) constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(idName)));
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Class<?> t = field.getType();
                int index = cursor.getColumnIndex(columnNames.get(i));
                if (cursor.isNull(index) && !t.isPrimitive()) {
                    continue;
                }
                Object value;
                if (t == int.class || t == Integer.class) {
                    value = cursor.getInt(index);
                } else if (t == long.class || t == Long.class) {
                    value = cursor.getLong(index);
                } else if (t == boolean.class || t == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (t == double.class || t == Double.class) {
                    value = cursor.getDouble(index);
                } else if (t == float.class || t == Float.class) {
                    value = cursor.getFloat(index);
                } else if (t == String.class) {
                    value = cursor.getString(index);
                } else if (t == Date.class) {
                    value = new Date(cursor.getLong(index));
                } else {
                    // Each referenced Model is read with its own query every time, while
                    // ActiveAndroid first reuses an object already in its entity cache.
                    value = new Select().from((Class<? extends Model>) t)
                            .where(of(t).idName + " = ?", cursor.getLong(index)).executeSingle();
                }
                field.set(model, value);
            }
            return model;
        } catch (Exception e) {
            throw new RuntimeException("Cannot load " + type.getName(), e);
        }
    }
}
