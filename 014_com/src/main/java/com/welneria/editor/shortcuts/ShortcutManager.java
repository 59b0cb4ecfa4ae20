/*
 * Keeps one shortcut schema manager for the whole process. initialize takes the ShortcutManager
 * that an EditorHost supplies, and getInstance throws until that has happened. load borrows the
 * default input handler's schema manager, reads the user's saved key map into it, and then adjusts
 * the built-in schemas, Default and also MacOSX on macOS. save writes the whole manager back to
 * the file the subclass names.
 */
package com.welneria.editor.shortcuts;

import com.welneria.framework.gui.KeyBindings;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutPersistenceUtils;
import com.jidesoft.shortcut.ShortcutSchema;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.KeyStroke;

public abstract class ShortcutManager {
    /**
     * Action names are lookup keys: schemas bind keystrokes to them, and JavaEditorActions
     * registers InputHandler actions under the same strings, so renaming one breaks that binding.
     */
    public static final String KEY_MAP_ACTION = "Key Map";
    public static final String JAVA_EDITOR_SETTINGS_ACTION = "Java Editor Settings";
    public static final String TEST_COMPILE_ACTION = "Test Compile";
    public static final String COMPLETE_CODE_ACTION = "Complete Code";
    public static final String RESCAN_CUSTOM_CODE_ACTION = "Rescan Custom Code Class Files";
    public static final String SHOW_JAVADOC_ACTION = "Show Javadoc";
    public static final String SHOW_JAVADOC_OVERVIEW_ACTION = "Show Javadoc Overview";
    public static final String HELP_ACTION = "Help";
    
    protected static final String KEYMAP_FILE_NAME = "editor_keymap.xml";
    
    /**
     * Set only by the first initialize call, which then calls load on it.
     */
    private static ShortcutManager instance;
    
    private ShortcutSchemaManager schemaManager;
    
    /**
     * A later call with another host is ignored; the first host decides the subclass and settings
     * file.
     */
    public static void initialize(EditorHost h) {
        if (instance == null) {
            instance = h.getShortcutManager();
            instance.load();
        }
    }
    
    public static ShortcutManager getInstance() {
        if (instance == null) throw new IllegalStateException("Not initialized");
        return instance;
    }
    
    protected ShortcutManager() {}
    
    protected abstract File getSettingsFile();
    
    public ShortcutSchemaManager getSchemaManager() {
        load();
        return schemaManager;
    }
    
    /**
     * Failures are printed and swallowed, so callers cannot tell whether the key map was written.
     */
    public void save() {
        try {
            ShortcutPersistenceUtils.save(getSchemaManager(), getSettingsFile().getPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void load() {
        // The null check makes load a no-op after the first run, and getSchemaManager relies on
        // that when it calls load every time.
        if (schemaManager == null) {
            // The cast assumes the default input handler is a DefaultInputHandler.
            schemaManager = ((DefaultInputHandler)DefaultSettings.getDefaults().getInputHandler()).getShortcutSchemaManager(); 
            
            File f = getSettingsFile();
            // Without a file the built-in schemas are used as they are; a file that fails to load
            // is reported and loading goes on with the defaults.
            if (f.exists()) {
                try {
                    ShortcutPersistenceUtils.load(schemaManager, f.getPath());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The built-in schemas are adjusted after the file is read, so these changes come
            // last. Default uses Ctrl as its mask and MacOSX uses KeyBindings.MENU_SHORTCUT_MASK.
            applyDefaultShortcuts("Default", KeyEvent.CTRL_MASK);
            if (com.install4j.api.Util.isMacOS()) {
                applyDefaultShortcuts("MacOSX", KeyBindings.MENU_SHORTCUT_MASK);
            }
        }
    }

    // adjusts the built-in schema and makes it read-only
    private void applyDefaultShortcuts(String schema, int mask) {
        ShortcutSchema schema1 = schemaManager.getShortcutSchema(schema);
        schema1.clearShortcuts("Expand Folding");
        schema1.clearShortcuts("Collapse Folding");
        schema1.clearShortcuts("Expand All");
        schema1.clearShortcuts("Collapse All");
        schema1.clearShortcuts("Fold Selection");
        // The comment shortcuts always use Ctrl rather than the schema mask: Ctrl+Shift+C for line
        // comments and Ctrl+Alt+Shift+C for block comments.
        schema1.setShortcuts("Line Comments", toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK))));
        schema1.setShortcuts("Block Comments", toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK))));
        // This tests the running OS, not the schema, so on macOS the Default schema gets these
        // changes too.
        if (com.install4j.api.Util.isMacOS()) {
            schema1.removeShortcut("Clipboard Cut", new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK)));
            schema1.removeShortcut("Clipboard Paste", new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK)));
            schema1.setShortcuts("Toggle Rectangular Selection", toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, KeyEvent.SHIFT_MASK | mask))));
        } else {
            schema1.removeShortcut("Toggle Rectangular Selection", new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, mask)));
        }
        // Default actions are added only where the schema has no local entry yet, and the schema
        // is made read-only only after every change.
        addDefaultShortcuts(schema1.getLocalShortcutKeys(), schema1, mask);
        schema1.setEditable(false);
    }

    /**
     * Key Map and Test Compile use the schema mask, the other actions use fixed keys, and a null
     * stroke registers the action with no keystroke.
     */
    protected void addDefaultShortcuts(java.util.List actions, ShortcutSchema schema1, int mask) {
        addShortcutIfAbsent(KEY_MAP_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_K, mask | KeyEvent.SHIFT_MASK), schema1, actions);
        addShortcutIfAbsent(JAVA_EDITOR_SETTINGS_ACTION, null, schema1, actions);
        addShortcutIfAbsent(TEST_COMPILE_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_T, mask | KeyEvent.ALT_MASK), schema1, actions);
        addShortcutIfAbsent(COMPLETE_CODE_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK), schema1, actions);
        addShortcutIfAbsent(SHOW_JAVADOC_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_MASK), schema1, actions);
        addShortcutIfAbsent(SHOW_JAVADOC_OVERVIEW_ACTION, null, schema1, actions);
        addShortcutIfAbsent(HELP_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), schema1, actions);
    }

    protected void addShortcutIfAbsent(String action, KeyStroke stroke, ShortcutSchema schema1, java.util.List actions) {
        // actions holds the schema's local shortcut keys and is matched here by action name, so an
        // action that is already present keeps its bindings.
        if (!actions.contains(action)) {
            schema1.addShortcut(action, stroke != null ? new KeyboardShortcut(stroke) : null, true);
        }
    }
    
    private java.util.List<Shortcut> toShortcutList(KeyboardShortcut s) {
        java.util.List<Shortcut> list = new ArrayList<Shortcut>();
        list.add(s);
        return list;
    }
}
