/*
 * Stand-in for the QMBForm library, which no registry serves (written from the callers in this
 * project): receives the options a DataSource loaded.
 */
package com.quemb.qmbform.descriptor;

import java.util.List;

public interface DataSourceListener<T> {
    void onDataSourceLoaded(List<T> list);
}
