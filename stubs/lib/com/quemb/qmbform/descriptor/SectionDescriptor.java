/*
 * QMBForm stand-in (no registry serves it): a titled group of rows with an optional footer. In a
 * multi-value section the user can add rows (like the first row) and delete them; every row
 * added to it is passed to the MultiValueDelegate first.
 */
package com.quemb.qmbform.descriptor;

import com.quemb.qmbform.FormManager;

import java.util.ArrayList;
import java.util.List;

public class SectionDescriptor extends FormItemDescriptor {
    private final List<RowDescriptor> rows = new ArrayList<RowDescriptor>();
    private String footerTitle;
    private boolean multivalueSection;
    private MultiValueDelegate mMultiValueDelegate;
    FormDescriptor formDescriptor;

    protected SectionDescriptor(String tag, String title) {
        super(tag, title);
    }

    public static SectionDescriptor newInstance(String tag, String title) {
        return new SectionDescriptor(tag, title);
    }

    public List<RowDescriptor> getRows() {
        return rows;
    }

    public void addRow(RowDescriptor row) {
        addRow(row, rows.size());
    }

    public void addRow(RowDescriptor row, int index) {
        rows.add(index, row);
        row.sectionDescriptor = this;
        if (multivalueSection && mMultiValueDelegate != null) {
            mMultiValueDelegate.onAddedRow(row);
        }
        FormManager manager = getFormManager();
        if (manager != null) {
            manager.rowAdded(row, this);
        }
    }

    /**
     * Removing a row that is not in this section changes nothing and reports nothing.
     */
    public void removeRow(RowDescriptor row) {
        if (rows.remove(row)) {
            FormManager manager = getFormManager();
            if (manager != null) {
                manager.rowRemoved(row, this);
            }
        }
    }

    public String getFooterTitle() {
        return footerTitle;
    }

    public void setFooterTitle(String footerTitle) {
        this.footerTitle = footerTitle;
        FormManager manager = getFormManager();
        if (manager != null) {
            manager.updateRows();
        }
    }

    public boolean isMultivalueSection() {
        return multivalueSection;
    }

    public void setMultivalueSection(boolean multivalueSection) {
        this.multivalueSection = multivalueSection;
    }

    public void setmMultiValueDelegate(MultiValueDelegate multiValueDelegate) {
        this.mMultiValueDelegate = multiValueDelegate;
    }

    FormManager getFormManager() {
        return formDescriptor == null ? null : formDescriptor.getFormManager();
    }
}
