/*
 * A toolbar or menu action, triggered by Alt+E, that calls editAdvanced on its ScriptConfigEditor
 * target.
 */
package com.zendeno.frontend.scripteditor.action;

import com.welneria.framework.gui.common.actions.TargetAction;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.dialogs.script.editor.ScriptConfigEditor;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class EditAdvancedAction extends TargetAction<ScriptConfigEditor> {
	/**
	 * Both values are static, so every instance shares one keystroke and one icon.
	 */
	private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);
	private static final Icon icon = Resources.getIcon("edit_16.png");

	public EditAdvancedAction(ScriptConfigEditor provider) {
		super(provider);
		setActionName(FrontendMessages.getMessage("edit.advanced.action"));
		putValue(SMALL_ICON, icon);
		putValue(ACCELERATOR_KEY, acceleratorKey);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getTarget().editAdvanced();
	}
}
