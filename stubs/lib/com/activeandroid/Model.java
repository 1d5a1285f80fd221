/*
 * ActiveAndroid stand-in (no registry serves it): the base class of stored objects. save()
 * inserts the row the first time and updates it afterwards; the row id is kept in the id column
 * named by @Table (default "Id").
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    private Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row when it has no id yet (or its row is gone) and updates it otherwise.
     * Returns the row id.
     */
    public final Long save() {
        // Only the row is written; ActiveAndroid's save also puts the object in its entity cache
        // and notifies content observers of the change.
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toValues(this);
        if (mId == null || db.update(info.getTableName(), values, info.getIdName() + " = ?", new String[]{mId.toString()}) == 0) {
            if (mId != null) {
                values.put(info.getIdName(), mId);
            }
            mId = db.insert(info.getTableName(), null, values);
        }
        return mId;
    }

    public final void delete() {
        TableInfo info = TableInfo.of(getClass());
        ActiveAndroid.getDatabase().delete(info.getTableName(), info.getIdName() + " = ?", new String[]{String.valueOf(mId)});
    }
}
