/*
 * Stand-in for the QMBForm library, which no registry serves (written from the callers in this
 * project): told when the user changes a row's value.
 */
package com.quemb.qmbform.descriptor;

public interface OnFormRowValueChangedListener {
    void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue);
}
