/*
 * QMBForm stand-in (no registry serves it): the sections of a form, the values entered in it and
 * its validation.
 */
package com.quemb.qmbform.descriptor;

import android.content.Context;

import com.quemb.qmbform.FormManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormDescriptor {
    private final List<SectionDescriptor> sections = new ArrayList<SectionDescriptor>();
    private FormManager formManager;

    protected FormDescriptor() {
    }

    public static FormDescriptor newInstance() {
        return new FormDescriptor();
    }

    public List<SectionDescriptor> getSections() {
        return sections;
    }

    public void addSection(SectionDescriptor section) {
        sections.add(section);
        section.formDescriptor = this;
        if (formManager != null) {
            formManager.updateRows();
        }
    }

    public void removeSection(SectionDescriptor section) {
        if (sections.remove(section)) {
            section.formDescriptor = null;
            if (formManager != null) {
                formManager.updateRows();
            }
        }
    }

    public FormManager getFormManager() {
        return formManager;
    }

    /**
     * Called by FormManager.setup: the manager that shows this form is told of its changes.
     */
    public void setFormManager(FormManager formManager) {
        this.formManager = formManager;
    }

    /**
     * Row tag to the row's value object (null when the row has none). A multi-value section gives
     * one entry instead, under the section tag: the list of its rows' values that are set.
     */
    public Map<String, Object> getFormValues() {
        Map<String, Object> values = new HashMap<String, Object>();
        for (SectionDescriptor section : sections) {
            if (section.isMultivalueSection()) {
                List<Object> list = new ArrayList<Object>();
                for (RowDescriptor row : section.getRows()) {
                    if (row.getValue() != null && row.getValue().getValue() != null) {
                        list.add(row.getValue().getValue());
                    }
                }
                values.put(section.getTag(), list);
            } else {
                for (RowDescriptor row : section.getRows()) {
                    values.put(row.getTag(), row.getValue() == null ? null : row.getValue().getValue());
                }
            }
        }
        return values;
    }

    /**
     * One error for each required row whose value is missing or an empty string.
     */
    public FormValidation getFormValidation(Context context) {
        List<RowValidationError> errors = new ArrayList<RowValidationError>();
        for (SectionDescriptor section : sections) {
            for (RowDescriptor row : section.getRows()) {
                Object value = row.getValue() == null ? null : row.getValue().getValue();
                if (row.isRequired() && (value == null || "".equals(value))) {
                    errors.add(new RowValidationError(row));
                }
            }
        }
        return new FormValidation(errors);
    }
}
