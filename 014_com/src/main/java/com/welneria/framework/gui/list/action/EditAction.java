/*
 * Action that calls triggerEdit on its panel. The verb and item label come from the panel, so
 * "Edit" and "item" give the tooltip "Edit the selected item". The accelerator is Alt+E.
 */
package com.welneria.framework.gui.list.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.list.ListEditorPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class EditAction
extends PanelAction<ListEditorPanel>
{
    public static final KeyStroke editKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);

    public EditAction(ListEditorPanel panel, String verb, String itemLabel) {
        super(panel);
        putValue(NAME, verb);
        putValue(SHORT_DESCRIPTION, verb + " the selected " + itemLabel);
        putValue(SMALL_ICON, IconLoader.editIcon16);
        putValue(ACCELERATOR_KEY, editKey);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().triggerEdit();
    }
}
