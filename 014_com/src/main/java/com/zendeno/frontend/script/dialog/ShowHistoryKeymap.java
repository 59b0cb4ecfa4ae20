package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.config.KeymapStyle;
import com.jidesoft.shortcut.ShortcutSchema;
import com.zendeno.settings.ProfilerConfig;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.KeyStroke;

public class ShowHistoryKeymap extends KeymapManager {
    public static final String SHOW_HISTORY_ACTION = "Show History";

    @Override
    protected File getKeymapFile() {
        return new File(ProfilerConfig.getInstance().getConfigDir(), "editor_keymap.xml"); // NOI18N
    }

    @Override
    protected void addDefaultShortcuts(List appList, ShortcutSchema schema, KeymapStyle style) {
        super.addDefaultShortcuts(appList, schema, style);
        // Added after the inherited defaults. primaryModifier is inherited from KeymapManager and
        // is combined with the Shift mask by bitwise or.
        addShortcutIfAbsent(SHOW_HISTORY_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_I, primaryModifier | InputEvent.SHIFT_MASK), schema, appList);
    }
}
