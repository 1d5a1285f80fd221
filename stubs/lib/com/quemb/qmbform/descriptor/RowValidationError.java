/*
 * QMBForm stand-in (no registry serves it): a required row that has no value.
 */
package com.quemb.qmbform.descriptor;

public class RowValidationError {
    private final RowDescriptor rowDescriptor;

    RowValidationError(RowDescriptor rowDescriptor) {
        this.rowDescriptor = rowDescriptor;
    }

    public RowDescriptor getRowDescriptor() {
        return rowDescriptor;
    }
}
