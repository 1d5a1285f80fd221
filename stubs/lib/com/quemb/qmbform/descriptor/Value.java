/*
 * QMBForm stand-in (no registry serves it): the value held by a form row.
 */
package com.quemb.qmbform.descriptor;

public class Value<T> {
    private final T value;

    public Value(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
