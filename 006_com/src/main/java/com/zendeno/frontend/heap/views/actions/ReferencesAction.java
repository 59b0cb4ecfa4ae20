/*
 * Toolbar action for the references view of the current object set. A reference kind, taken from a
 * view-change dialog or set directly, is handed to the references view just before that view is
 * shown.
 */
package com.zendeno.frontend.heap.views.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.ViewChangeDialog;
import com.zendeno.frontend.heapwalker.references.ReferenceKind;
import com.zendeno.frontend.selection.view.ViewHost;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ReferencesAction extends SelectionAction
{
	private static final Icon ICON = FrontendUtil.loadImage("heap_references_16.png");
	
	/**
	 * Reference kind waiting for the next actionPerformed; null leaves the view's mode untouched.
	 */
	private ReferenceKind pendingReferences;
	
	public ReferencesAction(ViewHost host)
	{
		super(host, "references");
		putValue(NAME, "References");
		putValue(SHORT_DESCRIPTION, "Show all incoming and outgoing references for all objects in the current object set.");
		putValue(SMALL_ICON, ICON);
	}
	
	public void setPendingReferences(ReferenceKind references)
	{
		this.pendingReferences = references;
	}
	
	public void prepare(ViewChangeDialog dialog)
	{
		super.prepare(dialog);
		// Overwrites any kind stored by setPendingReferences, even with null when the dialog gives
		// none.
		this.pendingReferences = dialog.getReferenceMode();
	}
	
	public void actionPerformed(ActionEvent event)
	{
		// The mode goes to the references view before super.actionPerformed shows it. The field is
		// then cleared so the mode is used only once.
		if (this.pendingReferences != null)
		{
			this.getView().getReferencesView().setPendingMode(pendingReferences);
			this.pendingReferences = null;
		}
		super.actionPerformed(event);
	}
}
