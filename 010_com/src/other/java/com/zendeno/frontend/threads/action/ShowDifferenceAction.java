/*
 * Base for the compare actions. Its constructor sets the shared label, the diff icon and the
 * Ctrl+Alt+D keystroke, and it takes the tooltip from the subclass's getDescription.
 */
package com.zendeno.frontend.threads.action;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.threaddump.Messages2;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public abstract class ShowDifferenceAction extends ToolbarAction
{
	private static final ActionIcon ICON = DialogUtil.getIcon("diff.svg");

	public static final KeyStroke DIFF_ACCELERATOR_KEY = KeyStroke
			.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);

	public ShowDifferenceAction()
	{
		setActionName(Messages2.getString("show.difference.action"));
		// getDescription runs while the subclass is still being constructed, so an implementation
		// must not depend on its own fields, which are still unset at this point.
		putValue(SHORT_DESCRIPTION, getDescription());

		ICON.apply(this);

		putValue(ACCELERATOR_KEY, DIFF_ACCELERATOR_KEY);
	}

	/**
	 * Must return the tooltip text without reading instance state; both implementations shown
	 * return a fixed message string.
	 */
	protected abstract String getDescription();
}
