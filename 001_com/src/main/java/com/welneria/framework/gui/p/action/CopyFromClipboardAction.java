/*
 * Swing action that asks a clipboard list panel to copy from the clipboard when triggered. Its
 * label comes from the message bundle, its tooltip from the panel itself, and it carries a fixed
 * icon.
 */
package com.welneria.framework.gui.p.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.list.panel.ClipboardListPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

@SuppressWarnings("serial")
public class CopyFromClipboardAction extends EditorAction<ClipboardListPanel> {

	/**
	 * Loaded once per class and shared by every instance of this action.
	 */
	private static final Icon icon = IconLoader.getIcon("copy_16.png");

	public CopyFromClipboardAction( ClipboardListPanel target ) {
		super(target);
		setActionName(Messages.getString("copy.from.clipboard.action"));
		putValue(SHORT_DESCRIPTION, target.getCopyFromClipboardDescription());
		putValue(SMALL_ICON, icon);
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		getTarget().copyFromClipboard();
	}
}
