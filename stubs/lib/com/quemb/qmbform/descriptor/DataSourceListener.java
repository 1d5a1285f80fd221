/*
 * QMBForm stand-in (no registry serves it): receives the options a DataSource loaded.
 */
package com.quemb.qmbform.descriptor;

import java.util.List;

public interface DataSourceListener<T> {
    void onDataSourceLoaded(List<T> list);
}
