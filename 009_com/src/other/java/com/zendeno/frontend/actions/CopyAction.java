package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.text.ViewHost;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Toolbar action that copies the host's current text view selection to the clipboard; the text
 * view is looked up on every invocation, not cached.
 */
public class CopyAction extends ButtonSpec {
	
	private static final Icon copyIcon = Resources.getIcon("copy_16.png");
	
	private ViewHost view;
	
	/**
	 * Creates a new CopyAction.
	 *
	 * @param fView the object whose text view this action copies to the clipboard
	 */
	public CopyAction(ViewHost fView) {
		view = fView;
		setLabel(ActionLabels.get("copy.action"));
		putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("copy.text.description"));
		putValue(SMALL_ICON, copyIcon);
	}

	/**
	 * Copies to the clipboard.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The text view is fetched at click time, so a host that swaps its text view is still
		// copied from correctly.
		view.getTextView().clipboardCopy();
	}
}
