package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.text.ViewHost;

import java.awt.event.ActionEvent;

/**
 * Toolbar action that opens text search on whatever text view the host currently exposes.
 */
public class FindAction extends ButtonSpec {
	
	private ViewHost view;
	
	/**
	 * Creates a new FindAction.
	 *
	 * @param fView The object that this action is finding text on
	 */
	public FindAction(ViewHost fView) {
		view = fView;
		setLabel(FrontendMessages.getMessage("find.text.action"));
		putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("find.text.description"));
		putValue(SMALL_ICON, Icons.FIND_ICON);
	}

	/**
	 * Starts a find in the text view.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Resolved per invocation, so the action keeps working if the host replaces its text view.
		view.getTextView().find();
	}
}
