/*
 * Toolbar action that first triggers the owner's expansion-root action and then applies the heap
 * view's current filter to the session. Both steps run while holding the session object's monitor.
 */
package com.zendeno.frontend.j.c.e.f.f.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.heapwalker.graph.heap.references.ReferenceView;

import java.awt.event.ActionEvent;

public class ApplySnippetFilterAction extends ToolbarAction
{
	private ReferenceView owner;

	public ApplySnippetFilterAction(ReferenceView owner)
	{
		this.owner = owner;
		putValue(NAME, "Apply Filter With a Code Snippet");
		putValue(SMALL_ICON, IconLoader.FILTER_ICON);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		synchronized(owner.getSession()) {
			// A fresh event from this action, with id 0 and no command, is passed on instead of
			// the received one.
			ActionEvent tmp = new ActionEvent(this, 0, null);
			owner.getExpansionRoot().actionPerformed(tmp);
			owner.getSession().applyFilter(owner.getHeapView().getFilterModel().getFilter());
		}
	}
}
