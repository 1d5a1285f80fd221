/*
 * Stand-in for the QMBForm library, which no registry serves (written from the callers in this
 * project): told of every row added to a multi-value
 * section, so it can prepare the row.
 */
package com.quemb.qmbform.descriptor;

public interface MultiValueDelegate {
    void onAddedRow(RowDescriptor rowDescriptor);
}
