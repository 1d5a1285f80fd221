/*
 * QMBForm stand-in (no registry serves it): told when a row is added to or removed from a
 * section of a shown form, and when the user changes a row's value.
 */
package com.quemb.qmbform.descriptor;

public interface OnFormRowChangeListener {
    void onRowAdded(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowChanged(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);

    void onRowRemoved(RowDescriptor rowDescriptor, SectionDescriptor sectionDescriptor);
}
