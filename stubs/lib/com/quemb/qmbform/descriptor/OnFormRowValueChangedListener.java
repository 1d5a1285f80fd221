/*
 * QMBForm stand-in (no registry serves it): told when the user changes a row's value.
 */
package com.quemb.qmbform.descriptor;

public interface OnFormRowValueChangedListener {
    void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue);
}
