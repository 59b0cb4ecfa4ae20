/*
 * Toolbar action for one navigation move within one scope of the locking history graph; performing
 * it asks the graph to navigate by that scope and move. The text and tooltip come from the scope
 * localizing the move's message key. The accelerator combines the move's key code with the scope's
 * modifiers.
 */
package com.zendeno.frontend.monitor.edges.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.lockgraph.LockingHistoryGraph;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class KeyedAction extends ToolbarAction
{
	private LockingHistoryGraph owner;
	private LockingHistoryGraph.Scope category;
	private LockingHistoryGraph.MoveType shortcut;

	public KeyedAction(LockingHistoryGraph owner, LockingHistoryGraph.Scope category, LockingHistoryGraph.MoveType shortcut)
	{
		this.owner = owner;
		this.category = category;
		this.shortcut = shortcut;

		String s = category.localize(shortcut.getMessageKey());
		setName4(s);
		putValue(SHORT_DESCRIPTION, s);
		putValue(SMALL_ICON, shortcut.getIcon());
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortcut.getKeyCode(), category.getModifiers()));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.navigate(category, shortcut);
	}

	public LockingHistoryGraph.MoveType getShortcut()
	{
		return shortcut;
	}
}
