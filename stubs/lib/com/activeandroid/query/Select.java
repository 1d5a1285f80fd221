/*
 * ActiveAndroid stand-in (no registry serves it): starts a query for whole rows of a Model
 * class.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * ActiveAndroid's column lists, distinct and all() are absent here.
 */
public final class Select {

    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
