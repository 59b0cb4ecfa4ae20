/*
 * Keymap that keeps its shortcuts in editor_keymap.xml in the config directory. It adds Show
 * History to the base defaults.
 */
package com.zendeno.frontend.scripteditor;

import com.example.editor.keymap.EditorKeymap;
import com.jidesoft.shortcut.ShortcutSchema;
import com.zendeno.config.ConfigManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.KeyStroke;

public class ShowHistoryShortcuts extends EditorKeymap {
	public static final String SHOW_HISTORY_LABEL = "Show History";
	
	@Override
	protected File getKeymapFile() {
		return new File(ConfigManager.getInstance().getConfigDir(), "editor_keymap.xml");
	}

	@Override
	protected void addDefaultShortcuts(List defaultShortcuts, ShortcutSchema schema, int commandButtonKey) {
		super.addDefaultShortcuts(defaultShortcuts, schema, commandButtonKey);
		// The default key is the platform command key plus Shift plus I. It is added through
		// addShortcutIfAbsent after the base defaults.
		addShortcutIfAbsent(SHOW_HISTORY_LABEL, KeyStroke.getKeyStroke(KeyEvent.VK_I, commandButtonKey | ActionEvent.SHIFT_MASK), schema, defaultShortcuts);		
	}

}
