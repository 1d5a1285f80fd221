/*
 * QMBForm stand-in (no registry serves it): supplies the options of a selector row when its
 * picker opens.
 */
package com.quemb.qmbform.descriptor;

public interface DataSource<T> {
    void loadData(DataSourceListener<T> listener);
}
