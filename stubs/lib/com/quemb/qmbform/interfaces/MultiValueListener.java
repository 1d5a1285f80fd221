/*
 * QMBForm stand-in (no registry serves it): asked before a row of a multi-value section is
 * deleted; running the Runnable deletes it. Set on a row under the cell-config key
 * "FORM_MULTI_VALUE_LISTENER"; without one the row is deleted at once.
 */
package com.quemb.qmbform.interfaces;

import com.quemb.qmbform.descriptor.RowDescriptor;

public interface MultiValueListener {
    void onDeleteButtonClicked(RowDescriptor rowDescriptor, Runnable deleteRow);
}
