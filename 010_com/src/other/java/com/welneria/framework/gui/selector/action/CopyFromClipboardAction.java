/*
 * Toolbar action that tells a ClipboardSelector to copy from the clipboard. Its label comes from
 * the message bundle and its tooltip from the selector's own description.
 */
package com.welneria.framework.gui.selector.action;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.selector.list.ClipboardSelector;

import java.awt.event.ActionEvent;

public class CopyFromClipboardAction extends SelectorAction<ClipboardSelector> {

	/**
	 * Static, so the icon is loaded once per class and shared by every instance.
	 */
	private static final ActionIcon copyIcon = Icons.load("copy.svg");

	public CopyFromClipboardAction(ClipboardSelector selector) {
		super(selector);
		setActionName(Messages.getString("copy.from.clipboard.action")); //$NON-NLS-1$
		this.putValue(SHORT_DESCRIPTION, selector.getDescription());
		CopyFromClipboardAction.copyIcon.bindTo(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getSelector().copyFromClipboard();
	}

}
