/*
 * Action that calls triggerRemove on its panel and is bound to Delete with no modifier. The panel
 * binds it only when supportsRemove is true, and only while its content component has focus.
 */
package com.welneria.framework.gui.list.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.list.ListEditorPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public
class RemoveAction
extends PanelAction<ListEditorPanel>
{
    public static final KeyStroke removeKey =
        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

    public RemoveAction(ListEditorPanel panel) {
        super(panel);
        putValue(Action.NAME, "Remove");
        putValue(Action.SHORT_DESCRIPTION, "Remove selection");
        putValue(Action.SMALL_ICON, IconLoader.removeIcon);
        putValue(Action.ACCELERATOR_KEY, removeKey);
    }

    public
    void actionPerformed(ActionEvent e) {
        getPanel().triggerRemove();
    }
}
