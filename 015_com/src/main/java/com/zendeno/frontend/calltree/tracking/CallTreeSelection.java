package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.calltree.IdLineNumberPair;
import com.zendeno.frontend.removal.RemovalSelection;

import java.util.List;

/**
 * Selection state of a call tree: sampled stack pairs and the removal selection.
 */
public interface CallTreeSelection
{
	void toSamples(List<IdLineNumberPair> list);
	List<IdLineNumberPair> getRemovedNodes();
	void setRemovalSelection(RemovalSelection selection);
	RemovalSelection getRemovalState();
}
