/*
 * Holds a view's tracked object locations and its removal selection. Setters route each change
 * through the memento's applyChange with the old and new values, where null becomes an empty list
 * or a fresh RemovalSelection, and pass the assignment as a callback. clear resets both fields
 * directly and updates the matching tracking toggle and settings action.
 */
package com.zendeno.frontend.calltree.tracking;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.removal.RemovalSelection;

import java.util.Collections;
import java.util.List;

public class RemovalState implements Cloneable
{
	private List<ObjectLocation> nodes;
	private RemovalSelection removalState;
	
	public List<ObjectLocation> getNodes()
	{
		return nodes;
	}
	
	public void setNodes(final List<ObjectLocation> nodes, ThreadTreeMemento memento)
	{
		// The lambda reads its own parameter, not the field, so the callback stores the new list
		// even though the memento only sees it as a possibly empty copy.
		memento.applyChange(nullToEmpty(this.nodes), nullToEmpty(nodes), () -> this.nodes = nodes);
	}

	private List<?> nullToEmpty(List<ObjectLocation> list)
	{
		return list == null ? Collections.emptyList() : list;
	}

	public void clear(ThreadTreeMemento memento)
	{
		ThreadTreeView view = memento.getView();
		
		// Tracking is turned off only when there were nodes to drop, so clearing an already empty
		// state leaves the toggle alone.
		if (nodes != null)
		{
			nodes = null;
			RequestTrackingAction requestTrackingAction = (RequestTrackingAction) view.getTrackingToggle().getAction();
			requestTrackingAction.setTrackingEnabled(false);
		}
		
		// The settings action is updated only for views that are also a CallTreeContext and only
		// when a selection was actually removed.
		if (view instanceof CallTreeContext)
		{
			if (removalState != null)
			{
				removalState = null;
				view.getSettingsAction().update();
			}
		}
	}
	
	public RemovalState copy()
	{
		try
		{
			// Object.clone makes a shallow copy, so both copies share the same list and selection
			// objects. The catch cannot fire because the class implements Cloneable.
			return (RemovalState) clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public RemovalSelection getRemovalState()
	{
		return removalState;
	}

	public void setRemovalState(final RemovalSelection removalState, ThreadTreeMemento memento)
	{
		memento.applyChange(orEmpty(this.removalState), orEmpty(removalState), () -> this.removalState = removalState);
		this.removalState = removalState;
	}

	private RemovalSelection orEmpty(RemovalSelection removalState)
	{
		return removalState == null ? new RemovalSelection() : removalState;
	}
}
