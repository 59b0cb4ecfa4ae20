/*
 * Builds the TreeRequest for an allocation view and its root path; ShowClassesAction sends no
 * request when the result is null.
 */
package com.zendeno.frontend.j.allocationview;

import com.zendeno.core.b.f.messages.TreeRequest;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.heapwalker2.AllocationsView;

import java.util.List;

public interface AllocationResolver
{
	TreeRequest resolveTree(AllocationsView tree, List<ObjectLocation> roots);
}
