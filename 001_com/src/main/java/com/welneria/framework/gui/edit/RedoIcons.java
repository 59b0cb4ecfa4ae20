package com.welneria.framework.gui.edit;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ModifierMasks;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Icons (null where the image is missing) and key stroke shared by the redo actions.
 */
public class RedoIcons {
    public static final Icon smallIcon = CommonIcons.loadCommonIcon("redo_16.png");
    public static final Icon largeIcon = CommonIcons.loadCommonIcon("redo_24.png");
    public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_Z, ModifierMasks.MENU_SHORTCUT_MASK | InputEvent.SHIFT_DOWN_MASK);

    private RedoIcons() {
    }
}
