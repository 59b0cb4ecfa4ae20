/*
 * Toolbar action that closes the current backtrace view. It is bound to Ctrl+Shift+W and the
 * shared remove icon. When triggered, it asks the context's tree view to remove the context's
 * model. The context is read from the panel on each trigger, so whatever model the panel holds at
 * that moment is what gets removed.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.async.hotspots.BacktraceActionPanel;
import com.zendeno.frontend.async.hotspots.BacktraceContext;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class CloseViewAction extends ToolbarAction {

	/**
	 * Uses a fixed Ctrl modifier rather than the platform menu shortcut mask that the analysis
	 * actions use.
	 */
	private static final KeyStroke closeKeyStroke = 
		KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK);
	private static final Icon closeIcon = CommonIcons.removeIcon;

	private BacktraceActionPanel view;
	
	public CloseViewAction(BacktraceActionPanel view) {
		super();
		this.view = view;
		super.setName4(CommonMessages.getString("close.view.action"));
		putValue(SHORT_DESCRIPTION, CommonMessages.getString("close.view.description"));
		putValue(Action.SMALL_ICON, closeIcon);
		putValue(Action.ACCELERATOR_KEY, closeKeyStroke);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Fetched on every invocation instead of being cached in the constructor.
		BacktraceContext context = this.view.getContext();
		context.getTreeView().removeView(context.getModel());
	}

}
