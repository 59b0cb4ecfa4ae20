/*
 * Rows that can produce a RecordFilter selecting the records they stand for.
 */
package com.zendeno.frontend.j.b.f.rows;

import com.zendeno.frontend.j.b.f.filter.RecordFilter;

public interface Filterable {
    RecordFilter createFilter();
}
