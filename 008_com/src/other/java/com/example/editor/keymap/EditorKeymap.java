/*
 * Holds the single editor keymap. A subclass supplies the file the keymap is stored in, and
 * initialize creates the keymap through a KeymapProvider and loads it once. Loading takes the
 * shortcut schema manager from the default input handler and overlays the saved file if it exists.
 * It then adjusts the Default schema, and on macOS also the MacOSX schema: folding shortcuts are
 * cleared, comment shortcuts are forced, clipboard and rectangular-selection keys are changed,
 * missing editor actions are added, and the schema is locked. getInstance needs initialize to have
 * run, and saveKeymap writes the manager back to the same file.
 */
package com.example.editor.keymap;

import com.app.common.config.Flags;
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
import java.util.List;

import javax.swing.KeyStroke;

public abstract class EditorKeymap {

    /**
     * Action names used as schema keys. JavaEditorActions registers input-handler actions under
     * several of these same strings, so renaming one means changing both places.
     */
    public static final String KEY_MAP_ACTION = "Key Map";
    public static final String JAVA_EDITOR_SETTINGS_ACTION = "Java Editor Settings";
    public static final String TEST_COMPILE_ACTION = "Test Compile";
    public static final String COMPLETE_CODE_ACTION = "Complete Code";
    public static final String RESCAN_CUSTOM_CODE_ACTION = "Rescan Custom Code Class Files";
    public static final String SHOW_JAVADOC_ACTION = "Show Javadoc";
    public static final String SHOW_JAVADOC_OVERVIEW_ACTION = "Show Javadoc Overview";
    public static final String HELP_ACTION = "Help";

    private static EditorKeymap instance;

    /**
     * Only the first call creates the instance; later calls ignore their provider.
     */
    public static void initialize(KeymapProvider provider) {
        if (instance == null) {
            instance = provider.createKeymap();
            instance.loadKeymap();
        }
    }

    /**
     * Throws IllegalStateException until initialize has run.
     */
    public static EditorKeymap getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not initialized");
        }
        return instance;
    }


    protected static final String KEYMAP_FILE_NAME = "editor_keymap.xml";

    /**
     * Null until loadKeymap runs. After that it is the manager obtained from the default input
     * handler, not a copy made here.
     */
    private ShortcutSchemaManager schemaManager;

    protected EditorKeymap() {
    }

    protected abstract File getKeymapFile();

    public ShortcutSchemaManager getSchemaManager() {
        loadKeymap();
        return schemaManager;
    }

    /**
     * Write errors are printed and swallowed, so callers get no signal that saving failed.
     */
    public void saveKeymap() {
        try {
            ShortcutPersistenceUtils.save(getSchemaManager(), getKeymapFile().getPath());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Loads the keymap */
    public void loadKeymap() {
        // The null check makes loading happen once per keymap. The saved file is loaded before
        // configureSchema, so the clear and set calls there override saved values for those
        // actions, while addDefaultShortcuts leaves saved bindings alone.
        if (schemaManager == null) {
            schemaManager = ((DefaultInputHandler)DefaultSettings.getDefaults().getInputHandler())
                    .getShortcutSchemaManager();
            File f = getKeymapFile();
            // Without a file the handler's defaults stay as they are; a file that fails to load is
            // printed and ignored.
            if (f.exists()) {
                try {
                    ShortcutPersistenceUtils.load(schemaManager, f.getPath());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The Default schema uses the Ctrl mask for the shortcuts it adds.
            configureSchema("Default", KeyEvent.CTRL_MASK);

            // On macOS the MacOSX schema is configured as well, with KeyBindings.MENU_MASK as its
            // mask.
            if (Flags.isMacOs()) {
                configureSchema("MacOSX", KeyBindings.MENU_MASK);
            }
        }
    }

    /**
     * Expects the named schema to exist. The macOS check inside applies to whichever schema is
     * being configured, so on macOS both Default and MacOSX take the macOS branch.
     */
    private void configureSchema(String schemaName, int mask) {
        ShortcutSchema schema = schemaManager.getShortcutSchema(schemaName);

        // remove the folding shortcuts
        schema.clearShortcuts("Expand Folding");
        schema.clearShortcuts("Collapse Folding");
        schema.clearShortcuts("Expand All");
        schema.clearShortcuts("Collapse All");
        schema.clearShortcuts("Fold Selection");

        // replace the default commenting shortcuts
        schema.setShortcuts("Line Comments",
                toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK))));
        schema.setShortcuts("Block Comments",
                toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK))));

        // On macOS, Shift+Delete is removed from cut, Shift+Insert from paste, and rectangular
        // selection is bound to Shift+mask+numpad multiply. Elsewhere only mask+backslash is
        // removed from rectangular selection.
        if (Flags.isMacOs()) {
            schema.removeShortcut("Clipboard Cut", new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK)));
            schema.removeShortcut("Clipboard Paste", new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK)));
            schema.setShortcuts("Toggle Rectangular Selection",
                    toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, KeyEvent.SHIFT_MASK | mask))));
        }
        else {
            schema.removeShortcut("Toggle Rectangular Selection", new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, mask)));
        }

        // Add shortcuts that may be missing
        addDefaultShortcuts(schema.getLocalShortcutKeys(), schema, mask);

        // The schema is locked only after every edit above.
        schema.setEditable(false);
    }

    /** Adds shortcuts for the actions that are missing from the schema */
    protected void addDefaultShortcuts(List localShortcuts, ShortcutSchema schema, int mask) {
        addShortcutIfAbsent(KEY_MAP_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_K, mask | KeyEvent.SHIFT_MASK), schema, localShortcuts);
        addShortcutIfAbsent(JAVA_EDITOR_SETTINGS_ACTION, null, schema, localShortcuts);
        addShortcutIfAbsent(TEST_COMPILE_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_T, mask | KeyEvent.ALT_MASK), schema, localShortcuts);
        addShortcutIfAbsent(COMPLETE_CODE_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK), schema, localShortcuts);
        addShortcutIfAbsent(SHOW_JAVADOC_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_MASK), schema, localShortcuts);
        addShortcutIfAbsent(SHOW_JAVADOC_OVERVIEW_ACTION, null, schema, localShortcuts);
        addShortcutIfAbsent(HELP_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), schema, localShortcuts);
    }

    /**
     * The list is searched for the action name, so it must hold action names; a null keystroke
     * turns into a null shortcut.
     */
    protected void addShortcutIfAbsent(String action, KeyStroke ks, ShortcutSchema schema, List shortcuts) {
        if (!shortcuts.contains(action)) {
            schema.addShortcut(action, ks != null ? new KeyboardShortcut(ks) : null, true);
        }
    }

    /**
     * Wraps one shortcut in a new mutable list, as setShortcuts expects a list.
     */
    private List<Shortcut> toShortcutList(KeyboardShortcut k) {
        List<Shortcut> s = new ArrayList<Shortcut>();
        s.add(k);
        return s;
    }

}
