package com.welneria.framework.gui.edit;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ModifierMasks;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Icons (null where the image is missing) and key stroke shared by the undo actions.
 */
public class UndoIcons {
    public static final Icon smallIcon = CommonIcons.loadCommonIcon("undo_16.png");
    public static final Icon largeIcon = CommonIcons.loadCommonIcon("undo_24.png");
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_Z, ModifierMasks.MENU_SHORTCUT_MASK);

    private UndoIcons() {
    }
}
