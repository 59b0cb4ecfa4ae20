/*
 * Builds the query for a call stack node and its frames; ShowClassesAction loads nothing when this
 * returns null.
 */
package com.zendeno.frontend.j.e.allocations;

import com.zendeno.core.command.request.query.TreeQuery;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.calltree.CallStackNode;

import java.util.List;

public interface AllocationProvider {
    TreeQuery findAllocations(CallStackNode spot, List<ObjectLocation> callStack);
}
