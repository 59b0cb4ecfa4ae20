/*
 * Shortcut manager for the script editor, with its keymap stored as editor_keymap.xml in the
 * profiler config directory.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.keymap.ShortcutManager;
import com.jidesoft.shortcut.ShortcutSchema;
import com.zendeno.settings.ProfilerConfig;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.KeyStroke;

public class ScriptEditorKeyMap extends ShortcutManager {
    public static final String SHOW_HISTORY = "Show History";

    @Override
    protected File getKeymapFile() {
        return new File(ProfilerConfig.getInstance().getConfigDir(), "editor_keymap.xml");
    }

    @Override
    protected void addDefaultShortcuts(List actions, ShortcutSchema defaultSchema, int menuKeyMask) {
        super.addDefaultShortcuts(actions, defaultSchema, menuKeyMask);

        // Combines the given menu key mask with Shift, so with Ctrl as the menu mask Show History
        // gets Ctrl+Shift+I.
        int mask = menuKeyMask | InputEvent.SHIFT_MASK;
        addShortcutIfAbsent(SHOW_HISTORY, KeyStroke.getKeyStroke(KeyEvent.VK_I, mask), defaultSchema, actions);
    }
}
