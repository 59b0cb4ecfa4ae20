/*
 * Lets callers copy selected object locations into a given list and read or replace the
 * removed-node selection.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.removal.RemovalSelection;

import java.util.List;

public interface CallTreeSelection
{
	void toSamples(List<ObjectLocation> list);
	List<ObjectLocation> getRemovedNodes();
	void setRemovalSelection(RemovalSelection selection);
	RemovalSelection getRemovalState();
}
