/*
 * Toolbar action bound to Alt+Up that asks the owning list panel to move the selection one place
 * up. It keeps no state beyond its owner.
 */
package com.welneria.framework.gui.listedit.actions;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.listpanel.ListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class MoveUpAction extends ListAction
{
	/**
	 * As with the Move Down action, the old-style ALT_MASK is mapped to the Alt-down modifier.
	 */
	public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_MASK);

	public MoveUpAction(ListPanel owner)
	{
		super(owner);
		putValue(Action.NAME, "Move Up");
		putValue(Action.SHORT_DESCRIPTION, "Move selection up");
		putValue(Action.SMALL_ICON, IconLoader.upIcon);
		putValue(Action.ACCELERATOR_KEY, acceleratorKey);
		putValue("componentName", "up");
	}

	public void actionPerformed(ActionEvent event)
	{
		getOwner().performMoveUpAction();
	}
}
