/*
 * ActiveAndroid stand-in (no registry serves it): starts a deletion of the rows of a Model class
 * (all of them, or those matching the where clauses).
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
