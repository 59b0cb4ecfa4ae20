/*
 * Callback that turns an allocation spot and its call-path entries into a TreeViewRequest.
 * ShowClassesAction treats a null request as nothing to query.
 */
package com.zendeno.frontend.allocation4;

import com.zendeno.core.alloctree.TreeViewRequest;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.analysis.views.AllocationsView;

import java.util.List;

public interface AllocationTreeProvider {
  TreeViewRequest buildRequest(AllocationsView allocation, List<ObjectLocation> locations);
}
