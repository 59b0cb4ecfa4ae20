/*
 * Toolbar action that registers the method of the outlier panel's selected entry as an exceptional
 * method for the panel's selected thread. It takes its icon from AddExceptionalMethodAction and
 * starts disabled.
 */
package com.zendeno.frontend.k.b.e.exceptionalmethod;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.calltree.snapshot.MethodStatistics.Entry;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree.actions.AddExceptionalMethodAction;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ExceptionalMethodAction extends ToolbarAction
{

	private static final Icon icon = AddExceptionalMethodAction.icon;

	private OutlierDetectionPanel owner;

	public ExceptionalMethodAction(OutlierDetectionPanel owner)
	{
		this.owner = owner;

		setName4(FrontendMessages.getMessage("add.exceptional.method.action")); //$NON-NLS-1$
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("add.exceptional.method.description")); //$NON-NLS-1$
		putValue(Action.SMALL_ICON, icon);
		// Starts disabled, and this class never enables itself.
		setEnabled(false);
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// Does nothing when no entry is selected or when the catalog has no descriptor for the
		// entry's method id. Otherwise it passes the descriptor and the selected thread to the
		// context.
		Entry entry = owner.getSelectedEntry();
		if (entry == null)
			return;
		FrontendContext ctx = (FrontendContext) owner.getContext();
		MethodDescriptor2 md = ctx.getMethodCatalog().findMethod(entry.getMethodId());
		if (md != null)
			ctx.addExceptionalMethod(md, owner.getSelectedThread());
	}

}
