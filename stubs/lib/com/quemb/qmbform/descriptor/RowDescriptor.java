/*
 * QMBForm stand-in (no registry serves it): one row of a form. The row type names its cell:
 * "textInline", "textViewInline", "selectorPickerDialog", "date", "time", "booleanSwitch",
 * "booleanCheck" or "image". Changes made while the form is shown are redrawn at once.
 */
package com.quemb.qmbform.descriptor;

import com.quemb.qmbform.FormManager;

import java.util.HashMap;

/**
 * Holds a row's type, value, flags, cell config, data source and image delegate. Only setValue,
 * setRequired and setDisabled redraw the shown form, through the section's FormManager, and a row
 * outside any section redraws nothing.
 */
public class RowDescriptor extends FormItemDescriptor {
    private final String rowType;
    private Value<?> value;
    private boolean required;
    private boolean disabled;
    private HashMap<String, Object> cellConfig;
    private DataSource<?> dataSource;
    private ImageDelegate imageDelegate;
    SectionDescriptor sectionDescriptor;

    protected RowDescriptor(String tag, String rowType, String title, Value<?> value) {
        super(tag, title);
        this.rowType = rowType;
        this.value = value;
    }

    public static RowDescriptor newInstance(String tag, String rowType, String title) {
        return new RowDescriptor(tag, rowType, title, null);
    }

    public static RowDescriptor newInstance(String tag, String rowType, String title, Value<?> value) {
        return new RowDescriptor(tag, rowType, title, value);
    }

    public String getRowType() {
        return rowType;
    }

    public Value<?> getValue() {
        return value;
    }

    public void setValue(Value<?> value) {
        this.value = value;
        redraw();
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        redraw();
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        redraw();
    }

    public HashMap<String, Object> getCellConfig() {
        return cellConfig;
    }

    public void setCellConfig(HashMap<String, Object> cellConfig) {
        this.cellConfig = cellConfig;
    }

    public DataSource<?> getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource<?> dataSource) {
        this.dataSource = dataSource;
    }

    public ImageDelegate getImageDelegate() {
        return imageDelegate;
    }

    public void setImageDelegate(ImageDelegate imageDelegate) {
        this.imageDelegate = imageDelegate;
    }

    public SectionDescriptor getSectionDescriptor() {
        return sectionDescriptor;
    }

    private void redraw() {
        FormManager manager = sectionDescriptor == null ? null : sectionDescriptor.getFormManager();
        if (manager != null) {
            manager.updateRows();
        }
    }
}
