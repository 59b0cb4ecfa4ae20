/*
 * Toolbar and keyboard action that runs redo on an UndoSupport. Its tooltip is "Redo edit"
 * followed by the accelerator suffix from KeyBindings, and UndoSupport enables or disables it as
 * redo becomes possible.
 */
package com.A.A.B.undo;

import com.app.ui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.app.ui.ToolButtons;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RedoAction extends ToolbarAction
{
    public static final Icon SMALL_ICON = ToolButtons.loadIcon("redo_16.png");
    public static final Icon LARGE_ICON = ToolButtons.loadIcon("redo_24.png");

    private UndoSupport support;

    public RedoAction (UndoSupport support, KeyStroke accelerator)
    {
        this.support = support;

        putValue(NAME, "Redo");
        putValue("SmallIcon", SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue(SHORT_DESCRIPTION,
                    new StringBuffer ("Redo edit")
                        .append(KeyBindings.getAcceleratorSuffix(accelerator))
                        .toString());
    }

    public void actionPerformed(ActionEvent e)
    {
        // Delegates so that UndoSupport can refresh both actions' enabled state after redo.
        support.redo();
    }
}
