/*
 * QMBForm stand-in (no registry serves it): told of every row added to a multi-value section, so
 * it can prepare the row.
 */
package com.quemb.qmbform.descriptor;

public interface MultiValueDelegate {
    void onAddedRow(RowDescriptor rowDescriptor);
}
