/*
 * QMBForm stand-in (no registry serves it): told when a row of the shown form is tapped.
 */
package com.quemb.qmbform;

import com.quemb.qmbform.descriptor.FormItemDescriptor;

public interface OnFormRowClickListener {
    void onFormRowClick(FormItemDescriptor formItemDescriptor);
}
