/*
 * An editor keymap stored as editor_keymap.xml in the config directory. On top of the base
 * shortcuts it binds the history and classpath actions, whose names ScriptInputHandler registers.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.editor.prefs.AbstractKeymap;
import com.jidesoft.shortcut.ShortcutSchema;
import com.zendeno.config.ConfigManager;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.KeyStroke;

public class ScriptKeymap extends AbstractKeymap
{
    public static final String SHOW_HISTORY_ACTION = "Show History";
    public static final String MODIFY_CLASSPATH_ACTION = "Modify Classpath";

    @Override
    protected File getFile()
    {
        return new File(ConfigManager.getInstance().getConfigDir(), "editor_keymap.xml");
    }

    @Override
    protected void addActions(List list, ShortcutSchema schema, int defaultModifier)
    {
        super.addActions(list, schema, defaultModifier);
        addShortcut(SHOW_HISTORY_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_I, defaultModifier | InputEvent.SHIFT_DOWN_MASK), schema, list);
        addShortcut(MODIFY_CLASSPATH_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_M, defaultModifier | InputEvent.SHIFT_DOWN_MASK), schema, list);
    }
}
