/*
 * ActiveAndroid stand-in (no registry serves it): opens the SQLite database named by the
 * Configuration and creates a table for each configured Model class that is not there yet.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    private ActiveAndroid() {
    }

    /**
     * A second call from the same application keeps the open database; a call from another
     * application instance closes the old database and opens the configured one.
     */
    public static synchronized void initialize(final Configuration configuration) {
        Context context = configuration.getContext().getApplicationContext();
        if (sHelper != null && sContext == context) {
            return;
        }
        dispose();
        sContext = context;
        // The schema version is fixed at 1, while ActiveAndroid takes it from its configuration.
        sHelper = new SQLiteOpenHelper(context, configuration.getDatabaseName(), null, 1) {
            /** The tables are made in onOpen, which follows on every open. */
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // Empty here, while ActiveAndroid runs its migration scripts on upgrade.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                for (Class<?> type : configuration.getModelClasses()) {
                    db.execSQL(TableInfo.of(type).createTableSql());
                }
            }
        };
        sHelper.getWritableDatabase();
    }

    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sContext = null;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return sHelper.getWritableDatabase();
    }
}
