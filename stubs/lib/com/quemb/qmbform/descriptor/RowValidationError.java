/*
 * Stand-in for the QMBForm library, which no registry serves (written from the callers in this
 * project): a required row that has no value.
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
