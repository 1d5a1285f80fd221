/*
 * QMBForm stand-in (no registry serves it): the validation errors of a form, in display order.
 */
package com.quemb.qmbform.descriptor;

import java.util.List;

public class FormValidation {
    private final List<RowValidationError> rowValidationErrors;

    FormValidation(List<RowValidationError> rowValidationErrors) {
        this.rowValidationErrors = rowValidationErrors;
    }

    public List<RowValidationError> getRowValidationErrors() {
        return rowValidationErrors;
    }
}
