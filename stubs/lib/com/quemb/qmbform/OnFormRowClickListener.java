/*
 * Stand-in for the QMBForm library, which no registry serves (written from the callers in this
 * project): told when a row of the shown form is tapped.
 */
package com.quemb.qmbform;

import com.quemb.qmbform.descriptor.FormItemDescriptor;

public interface OnFormRowClickListener {
    void onFormRowClick(FormItemDescriptor formItemDescriptor);
}
