/*
 * Swing action that, when fired, steps the owning selection step back through its goBack method.
 */
package com.zendeno.frontend.heapwalker;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ActionForwarder extends AbstractAction
{
	final SelectionStep owner;

	ActionForwarder(SelectionStep abstractSelectionStep)
    {
		owner = abstractSelectionStep;
    }

	@Override
	public void actionPerformed(ActionEvent e)
    {
		this.owner.goBack();
    }
}
