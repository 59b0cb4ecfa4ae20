package com.zendeno.frontend.script.dialog;

import com.welneria.editor.shortcuts.ShortcutManager;
import com.jidesoft.shortcut.ShortcutSchema;
import com.zendeno.settings.ProfilerConfig;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Keymap stored in its own file in the config directory, adding the show-history shortcut.
 */
public class ShowHistoryKeymap extends ShortcutManager {
    public static final String SHOW_HISTORY_ACTION = "Show History";

    @Override
    protected File getSettingsFile() {
        return new File(ProfilerConfig.getInstance().getConfigDir(), "editor_keymap.xml"); // NOI18N
    }

    @Override
    protected void addDefaultShortcuts(List appList, ShortcutSchema schema, int defaultKeyMask) {
        super.addDefaultShortcuts(appList, schema, defaultKeyMask);
        // The platform key mask plus Shift plus I; it is added only if no shortcut is already
        // bound to the action.
        addShortcutIfAbsent(SHOW_HISTORY_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_I, defaultKeyMask | InputEvent.SHIFT_MASK), schema, appList);
    }
}
