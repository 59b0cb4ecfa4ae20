/*
 * Concrete ThreadDumpAction for platform threads. It sets the label, an HTML-wrapped tooltip,
 * toolbar text, an icon and the Ctrl+Alt+T keystroke. It then reports ThreadKind.PLATFORM, so the
 * inherited actionPerformed asks the DumpHandler for that kind of dump. Like every
 * ThreadDumpAction it starts disabled.
 */
package com.zendeno.frontend.threads.action;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.views.DumpHandler;
import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.threadtree.ThreadKind;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class TakePlatformThreadDumpAction extends ThreadDumpAction
{
	private static final ActionIcon ICON = DialogUtil.getIcon("thread_dump.svg");

	/**
	 * Ctrl+Alt+T; the virtual-thread action uses Ctrl+Alt+V, so the two shortcuts do not collide.
	 */
	public static final KeyStroke TAKE_PLATFORM_ACCELERATOR_KEY = KeyStroke
			.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);

	public TakePlatformThreadDumpAction(DumpHandler dumpHandler)
	{
		super(dumpHandler);
		setActionName(Messages2.getString("take.platform.thread.dump.action"));
		putValue(SHORT_DESCRIPTION,
				wrapInHtml(Messages2.getString("take.platform.thread.dump.description")));

		ICON.apply(this);

		putValue(ACCELERATOR_KEY, TAKE_PLATFORM_ACCELERATOR_KEY);

		setToolbarText(Messages2.getString("take.platform.thread.dump.toolbar"));
	}

	/**
	 * The only hook the base class calls on activation; its result goes straight to
	 * DumpHandler.takeDump.
	 */
	@Override
	protected ThreadKind getDumpType()
	{
		return ThreadKind.PLATFORM;
	}

}
