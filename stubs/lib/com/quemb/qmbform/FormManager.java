/*
 * QMBForm stand-in (no registry serves it): shows a FormDescriptor in a ListView, one cell per
 * row, and reports taps, value changes and added or removed rows to the listeners.
 */
package com.quemb.qmbform;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

public class FormManager {
    private FormAdapter adapter;
    private boolean holdRedraw;
    private OnFormRowClickListener onFormRowClickListener;
    private OnFormRowChangeListener onFormRowChangeListener;
    private OnFormRowValueChangedListener onFormRowValueChangedListener;

    public void setup(FormDescriptor formDescriptor, ListView listView, Activity activity) {
        setup(formDescriptor, listView, activity, true);
    }

    /**
     * showDividers false draws the list without divider lines between the cells.
     */
    public void setup(FormDescriptor formDescriptor, ListView listView, Activity activity, boolean showDividers) {
        formDescriptor.setFormManager(this);
        adapter = new FormAdapter(this, formDescriptor, activity);
        listView.setItemsCanFocus(true);
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (!showDividers) {
            listView.setDivider(null);
        }
        listView.setAdapter(adapter);
    }

    public void setOnFormRowClickListener(OnFormRowClickListener listener) {
        onFormRowClickListener = listener;
    }

    public void setOnFormRowChangeListener(OnFormRowChangeListener listener) {
        onFormRowChangeListener = listener;
    }

    public void setOnFormRowValueChangedListener(OnFormRowValueChangedListener listener) {
        onFormRowValueChangedListener = listener;
    }

    public void updateRows() {
        if (adapter != null && !holdRedraw) {
            adapter.notifyDataSetChanged();
        }
    }

    public void rowAdded(RowDescriptor row, SectionDescriptor section) {
        updateRows();
        if (onFormRowChangeListener != null) {
            onFormRowChangeListener.onRowAdded(row, section);
        }
    }

    public void rowRemoved(RowDescriptor row, SectionDescriptor section) {
        updateRows();
        if (onFormRowChangeListener != null) {
            onFormRowChangeListener.onRowRemoved(row, section);
        }
    }

    void rowClicked(RowDescriptor row) {
        if (onFormRowClickListener != null) {
            onFormRowClickListener.onFormRowClick(row);
        }
    }

    /**
     * A value the user entered in a cell. A text cell passes redraw false, so the field being
     * typed in stays as it is.
     */
    void valueChanged(RowDescriptor row, Value<?> newValue, boolean redraw) {
        Value<?> oldValue = row.getValue();
        holdRedraw = !redraw;
        try {
            row.setValue(newValue);
        } finally {
            holdRedraw = false;
        }
        if (onFormRowValueChangedListener != null) {
            onFormRowValueChangedListener.onValueChanged(row, oldValue, newValue);
        }
        if (onFormRowChangeListener != null) {
            onFormRowChangeListener.onRowChanged(row, row.getSectionDescriptor());
        }
    }
}
