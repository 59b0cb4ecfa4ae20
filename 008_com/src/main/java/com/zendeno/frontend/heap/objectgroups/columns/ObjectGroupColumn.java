/*
 * Common base for the columns of the object group table, each of which reads its value from one
 * ObjectGroupRow.
 */
package com.zendeno.frontend.heap.objectgroups.columns;

import com.zendeno.core.comm.response.InspectionResult.ObjectGroupRow;
import com.zendeno.frontend.table.DataColumn;

public abstract class ObjectGroupColumn extends DataColumn<ObjectGroupRow> {

    protected ObjectGroupColumn(String header) {
        super(header);
    }
}
