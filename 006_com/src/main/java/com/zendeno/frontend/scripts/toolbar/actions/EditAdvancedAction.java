/*
 * List toolbar action labelled "Edit (Advanced)" with the edit icon and an Alt+E accelerator.
 * Triggering it calls editSelectedMethod on the MethodInterceptPanel passed to the constructor.
 * The keystroke and icon are static, so they are created once and shared by all instances.
 */
package com.zendeno.frontend.scripts.toolbar.actions;

import com.welneria.framework.gui.listedit.actions.ListAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.config.intercept.methods.MethodInterceptPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class EditAdvancedAction extends ListAction {
	private static final KeyStroke editKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);
	private static final Icon editIcon = FrontendUtil.loadImage("edit_16.png");

	public EditAdvancedAction(MethodInterceptPanel owner) {
		super(owner);
		putValue(Action.NAME, "Edit (Advanced)");
		putValue(Action.SMALL_ICON, editIcon);
		putValue(Action.ACCELERATOR_KEY, editKeyStroke);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		((MethodInterceptPanel) getOwner()).editSelectedMethod();
	}
}
