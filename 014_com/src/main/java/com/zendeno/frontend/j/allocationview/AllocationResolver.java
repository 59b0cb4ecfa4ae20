package com.zendeno.frontend.j.allocationview;

import com.zendeno.core.recording.tree.TreeRequest;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.analysis.actions.AllocationsView;

import java.util.List;

/**
 * Converts an allocation tree selection and its node path into a request for the agent. It returns
 * null when no request can be made.
 */
public interface AllocationResolver
{
	TreeRequest resolveTree(AllocationsView tree, List<ObjectLocation> roots);
}
