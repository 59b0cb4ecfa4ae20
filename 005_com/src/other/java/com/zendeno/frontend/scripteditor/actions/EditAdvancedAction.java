/*
 * A menu action for a MethodSelectPanel with a localized name, an edit icon and an Alt+E
 * accelerator. Performing it calls editAdvanced on the panel.
 */
package com.zendeno.frontend.scripteditor.actions;

import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.scripts.methodselect.MethodSelectPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class EditAdvancedAction extends TargetAction<MethodSelectPanel>
{
    /**
     * The keystroke and icon are built once at class load and shared by every instance.
     */
    private static final KeyStroke ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);
    private static final Icon EDIT_ICON = DialogUtil.loadIcon("edit_16.png");

    public EditAdvancedAction(MethodSelectPanel target)
    {
        super(target);
        setName(FrontendMessages.getMessage("edit.advanced.action"));
        putValue(SMALL_ICON, EDIT_ICON);
        putValue(ACCELERATOR_KEY, ACCELERATOR);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getTarget().editAdvanced();
    }
}
