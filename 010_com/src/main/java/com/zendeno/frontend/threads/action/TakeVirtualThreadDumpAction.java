/*
 * Concrete ThreadDumpAction for virtual threads, with its own icon, label and Ctrl+Alt+V
 * keystroke. Unlike the platform variant, each activation disables the action and sets a pending
 * flag before it delegates to the base class. createToggleButtonBase enables the action again once
 * that flag is set. The pending field is the state that these two methods share.
 */
package com.zendeno.frontend.threads.action;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.views.DumpHandler;
import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.threadtree.ThreadKind;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class TakeVirtualThreadDumpAction extends ThreadDumpAction
{
	private static final ActionIcon	ICON							= DialogUtil.getIcon("virtual_thread_dump.svg");

	public static final KeyStroke	TAKE_VIRTUAL_ACCELERATOR_KEY	= KeyStroke
																	.getKeyStroke(KeyEvent.VK_V,
																			InputEvent.ALT_DOWN_MASK
																					| InputEvent.CTRL_DOWN_MASK);

	/**
	 * Written by actionPerformed and read by createToggleButtonBase. Before the first activation
	 * it is false, so createToggleButtonBase then leaves the enabled state alone.
	 */
	private boolean					pending;

	public TakeVirtualThreadDumpAction(DumpHandler dumpHandler)
	{
		super(dumpHandler);
		setActionName(Messages2.getString("take.virtual.thread.dump.action"));
		putValue(SHORT_DESCRIPTION,
				wrapInHtml(Messages2.getString("take.virtual.thread.dump.description")));

		ICON.apply(this);

		putValue(ACCELERATOR_KEY, TAKE_VIRTUAL_ACCELERATOR_KEY);

		setToolbarText(Messages2.getString("take.virtual.thread.dump.toolbar"));
	}

	@Override
	protected ThreadKind getDumpType()
	{
		return ThreadKind.VIRTUAL;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The action is disabled before takeDump is requested, so its buttons and keystroke stay
		// inactive while the request is handed off.
		setEnabled(false);
		pending = true;
		super.actionPerformed(e);
	}

	// enables the action again only if it was disabled by a dump request
	public void createToggleButtonBase()
	{
		if (pending)
		{
			setEnabled(true);
		}
	}
}
