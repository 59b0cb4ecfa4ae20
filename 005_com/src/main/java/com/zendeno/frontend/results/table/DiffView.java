/*
 * Row contract for comparison tables: two Delta values and a key that the table models filter by.
 */
package com.zendeno.frontend.results.table;

import com.zendeno.frontend.view.model.Delta;

public interface DiffView {

    Delta getLeftDelta();

    Delta getRightDelta();

    String getKey();
}
