/*
 * Toolbar action bound to Alt+Down that asks the owning list panel to move the selection one place
 * down. It keeps no state beyond its owner.
 */
package com.welneria.framework.gui.listedit.actions;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.listpanel.ListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class MoveDownAction extends ListAction
{
	/**
	 * KeyStroke.getKeyStroke accepts the older ALT_MASK constant and maps it to the same Alt
	 * modifier as ALT_DOWN_MASK.
	 */
	public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_MASK);

	public MoveDownAction(ListPanel owner)
	{
		super(owner);
		putValue(Action.NAME, "Move Down");
		putValue(Action.SHORT_DESCRIPTION, "Move selection down");
		putValue(Action.SMALL_ICON, IconLoader.downIcon);
		putValue(Action.ACCELERATOR_KEY, acceleratorKey);
		putValue("componentName", "down");
	}

	public void actionPerformed(ActionEvent event)
	{
		getOwner().performMoveDownAction();
	}
}
