/*
 * Defines a Swing action labelled for copying thread dumps, bound to the platform menu modifier
 * plus C and given the shared copy icon. Activating it calls refreshOwner on the selector that was
 * built around the given ThreadDumpPanel.
 */
package com.zendeno.frontend.threads.action;

import com.welneria.framework.gui.Shortcuts;
import com.welneria.framework.gui.clipboard.CopyAction;
import com.welneria.framework.gui.selector.action.SelectorAction;
import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.threadtree.ThreadDumpPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class CopyThreadDumpsAction extends SelectorAction<ThreadDumpPanel>
{
	/**
	 * Public so that CopyThreadsAction reuses the same keystroke, which gives both copy actions
	 * one shortcut; Shortcuts.MENU_MASK supplies the platform's menu modifier.
	 */
	public static final KeyStroke COPY_ACCELERATOR_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_C, Shortcuts.MENU_MASK);

	public CopyThreadDumpsAction(ThreadDumpPanel tdp)
	{
		super(tdp);

		setActionName(Messages2.getString("copy.to.clipboard.action"));
		putValue(SHORT_DESCRIPTION, Messages2.getString("copy.thread.dumps.to.clipboard.action"));

		CopyAction.icon.apply(this);

		putValue(ACCELERATOR_KEY, COPY_ACCELERATOR_KEY);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		getSelector().refreshOwner();
	}
}
