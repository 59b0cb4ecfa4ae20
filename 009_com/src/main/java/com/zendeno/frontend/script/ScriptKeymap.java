/*
 * A keymap for the script editor, stored in keymaps.xml in the configuration directory. It adds
 * default shortcuts for the show-history and modify-classpath actions on top of the inherited
 * ones.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.Keymap;
import com.welneria.codeeditor.api.ShortcutContext;
import com.jidesoft.shortcut.ShortcutSchema;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.model.Configuration;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.KeyStroke;

public class ScriptKeymap extends Keymap {
    /**
     * These names are also the keys under which ScriptEditorKit registers its delegating actions.
     * The keymap and the kit only connect because both use these same values.
     */
    public static final String SHOW_HISTORY_ACTION = FrontendMessages.getMessage("show.history.action");
    public static final String MODIFY_CLASSPATH_ACTION = FrontendMessages.getMessage("modify.classpath.action");

    @Override
    protected File getKeymapFile() {
        return new File(Configuration.getInstance().getConfigDirectory(), "keymaps.xml");
    }

    @Override
    protected void addDefaultShortcuts(List<String> componentActions, ShortcutSchema schema, ShortcutContext context) {
        super.addDefaultShortcuts(componentActions, schema, context);
		addShortcut(SHOW_HISTORY_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_I, shortcutModifiers), schema, componentActions);
		addShortcut(MODIFY_CLASSPATH_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_M, shortcutModifiers), schema, componentActions);
    }
}
