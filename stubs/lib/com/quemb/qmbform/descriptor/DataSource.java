/*
 * Stand-in for the QMBForm library, which no registry serves (written from the callers in this
 * project): supplies the options of a selector row when
 * its picker opens.
 */
package com.quemb.qmbform.descriptor;

public interface DataSource<T> {
    void loadData(DataSourceListener<T> listener);
}
