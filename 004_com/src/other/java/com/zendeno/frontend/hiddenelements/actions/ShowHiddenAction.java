/*
 * Toolbar action that opens the controller's hidden elements dialog, bound to Ctrl+Alt+S.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.analysis.hiddenelements.HiddenElementsController;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ShowHiddenAction extends ToolbarAction {
	/**
	 * Public and static, so other code can bind or show the same keystroke.
	 */
	public static final KeyStroke showKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
	private static final Object showIcon16 = FrontendUtil.loadImage("element_add_16.png");
	private static final Object showIcon24 = FrontendUtil.loadImage("element_add_24.png");

    private HiddenElementsController hiddenElements;
	
	public ShowHiddenAction(HiddenElementsController hiddenElements) {
        this.hiddenElements = hiddenElements;
        putValue(Action.NAME, FrontendMessages.getMessage("show.hidden.action"));
        putValue(Action.SMALL_ICON, showIcon16);
		// Stored under the "largeIcon" key as the 24-pixel variant.
		putValue("largeIcon", showIcon24);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("show.hidden.rows.description"));
        putValue(Action.ACCELERATOR_KEY, showKeyStroke);
		setToolbarText(FrontendMessages.getMessage("show.hidden.toolbar"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
        // The controller creates and shows the dialog; this action only triggers it.
        hiddenElements.showHiddenDialog();
	}
}
