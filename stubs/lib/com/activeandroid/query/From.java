/*
 * ActiveAndroid stand-in (no registry serves it): the table part of a Select or Delete. Several
 * where() calls are joined with AND; their arguments are bound as parameters.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean isDelete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<String>();
    /**
     * Only where and orderBy are offered, while ActiveAndroid's From also has join, groupBy,
     * having, limit and offset.
     */
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, boolean isDelete) {
        this.type = type;
        this.isDelete = isDelete;
    }

    public From where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            arguments.add(TableInfo.toArg(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * The matching rows as model objects; a Delete removes the matching rows and returns an
     * empty list.
     */
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.of(type);
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String[] args = arguments.toArray(new String[0]);
        String selection = where.length() > 0 ? where.toString() : null;
        List<T> result = new ArrayList<T>();
        // A delete returns an empty list here, while ActiveAndroid's From returns null after
        // deleting.
        if (isDelete) {
            db.delete(info.getTableName(), selection, args);
            return result;
        }
        Cursor cursor = db.query(info.getTableName(), null, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                result.add(info.<T>load(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        if (!isDelete) {
            limit = "1";
        }
        List<T> result = execute();
        return result.isEmpty() ? null : result.get(0);
    }
}
