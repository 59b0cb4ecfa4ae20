/*
 * Manages the editor's keyboard shortcut schemas as a process-wide singleton supplied by the first
 * host passed to initialize. Loading takes the shortcut schema manager of the default input
 * handler, overlays the saved keymap file when it exists, and then applies fixed adjustments to
 * the Default schema and, on macOS, also to the MacOSX schema: it clears folding shortcuts, binds
 * comment actions, adjusts clipboard and rectangular selection keys and adds default bindings for
 * this application's actions. Saving writes that schema manager back to the file returned by
 * getKeymapFile. Loading happens once per instance because a set schema manager skips it.
 */
package com.welneria.keymap;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.platform.SystemUtil;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.ShortcutPersistenceUtils;
import com.jidesoft.shortcut.ShortcutSchema;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * This manager handles the reading and writing of the keymap file.
 */
public abstract class ShortcutManager {
	private static ShortcutManager instance;
	private ShortcutSchemaManager schemaManager;

	public static final String ACTION_KEY_MAP = "Key Map";
	public static final String ACTION_JAVA_EDITOR_SETTINGS = "Java Editor Settings";
	public static final String ACTION_TEST_COMPILE = "Test Compile";
	public static final String ACTION_COMPLETE_CODE = "Complete Code";
	public static final String ACTION_RESCAN_CUSTOM_CODE = "Rescan Custom Code Class Files";
	public static final String ACTION_SHOW_JAVADOC = "Show Javadoc";
	public static final String ACTION_SHOW_JAVADOC_OVERVIEW = "Show Javadoc Overview";
	public static final String ACTION_HELP = "Help";

	protected static final String KEYMAP_FILE_NAME = "editor_keymap.xml";

	/**
	 * Only the first call takes effect; later hosts are ignored once an instance exists.
	 */
	public static void initialize(ShortcutHost host) {
		if (instance == null) {
			instance = host.getShortcutManager();
			instance.loadKeymap();
		}
	}

	public static ShortcutManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Not initialized");
		}
		return instance;
	}

	protected ShortcutManager() {
	}

	protected abstract File getKeymapFile();

	/**
	 * Loads on demand so callers always receive a populated schema manager.
	 */
	public ShortcutSchemaManager getSchemaManager() {
		loadKeymap();
		return schemaManager;
	}

	/**
	 * Save failures are printed and not rethrown.
	 */
	public void saveKeymap() {
		try {
			ShortcutPersistenceUtils.save(getSchemaManager(), getKeymapFile()
					.getPath());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void loadKeymap() {
		if (schemaManager == null) {
			schemaManager = ((DefaultInputHandler) DefaultSettings
					.getDefaults().getInputHandler())
					.getShortcutSchemaManager();
			// A missing keymap file leaves the default schemas as they are before the fixed
			// adjustments below.
			File keymapFile = getKeymapFile();
			boolean keymapFileExists = keymapFile.exists();
			if (keymapFileExists) {
				try {
					ShortcutPersistenceUtils.load(schemaManager, keymapFile
							.getPath());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Runs after the file load, so these fixed settings replace whatever the file held for
			// the same actions; the Default schema uses Ctrl and the MacOSX schema uses the menu
			// mask.
			configureSchema("Default", InputEvent.CTRL_MASK);

			if (SystemUtil.isMacOs()) {
				configureSchema("MacOSX", KeyBindings.MENU_MASK);
			}
		}
	}

	/**
	 * Configure schema named schemaName using given modifiers mask.
	 * 
	 * @param schemaName
	 *            the name of schema
	 * @param modifiers
	 *            the modifiers mask
	 */
	private void configureSchema(String schemaName, int modifiers) {
		ShortcutSchema schema = schemaManager.getShortcutSchema(schemaName);
		// clear the folding shortcuts
		schema.clearShortcuts("Expand Folding");
		schema.clearShortcuts("Collapse Folding");
		schema.clearShortcuts("Expand All");
		schema.clearShortcuts("Collapse All");
		schema
				.clearShortcuts("Fold Selection");

		// Comment shortcuts always use Ctrl, whatever modifiers are passed: Ctrl+Shift+C for line
		// comments, with Alt added for block comments.
		schema.setShortcuts("Line Comments",
				toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(
						KeyEvent.VK_C, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK))));
		schema.setShortcuts("Block Comments",
				toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(
						KeyEvent.VK_C, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK
								| InputEvent.ALT_MASK))));

		// On macOS the Shift+Delete cut and Shift+Insert paste bindings are removed and
		// rectangular selection moves to Shift plus the modifiers plus the keypad multiply key;
		// elsewhere its modifiers+backslash binding is removed.
		if (SystemUtil.isMacOs()) {
			schema.removeShortcut("Clipboard Cut",
					new KeyboardShortcut(KeyStroke.getKeyStroke(
							KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK)));
			schema.removeShortcut("Clipboard Paste",
					new KeyboardShortcut(KeyStroke.getKeyStroke(
							KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK)));

			schema
					.setShortcuts(
							"Toggle Rectangular Selection",
							toShortcutList(new KeyboardShortcut(KeyStroke
									.getKeyStroke(KeyEvent.VK_MULTIPLY,
											InputEvent.SHIFT_MASK
													| modifiers))));
		} else {
			schema.removeShortcut("Toggle Rectangular Selection",
					new KeyboardShortcut(KeyStroke.getKeyStroke(
									KeyEvent.VK_BACK_SLASH, modifiers)));
		}

		// Defaults go only to actions the schema does not already list among its local shortcut
		// keys.
		addDefaultShortcuts(schema.getLocalShortcutKeys(), schema, modifiers);

		schema.setEditable(false);
	}

	protected void addDefaultShortcuts(List registeredActions,
			ShortcutSchema schema, int modifiers) {
		// The passed modifiers set the base key, so Key Map is Ctrl+Shift+K in the Default schema
		// and menu mask+Shift+K on macOS.
		addShortcutIfAbsent(ACTION_KEY_MAP, KeyStroke.getKeyStroke(
				KeyEvent.VK_K, modifiers | InputEvent.SHIFT_MASK),
				schema, registeredActions);

		// no default key stroke
		addShortcutIfAbsent(ACTION_JAVA_EDITOR_SETTINGS, null, schema,
				registeredActions);

		addShortcutIfAbsent(ACTION_TEST_COMPILE, KeyStroke.getKeyStroke(
				KeyEvent.VK_T, modifiers | InputEvent.ALT_MASK),
				schema, registeredActions);

		// Complete Code uses Ctrl+Space in every schema, not the passed modifiers.
		addShortcutIfAbsent(ACTION_COMPLETE_CODE, KeyStroke.getKeyStroke(
				KeyEvent.VK_SPACE, InputEvent.CTRL_MASK), schema,
				registeredActions);

		addShortcutIfAbsent(ACTION_SHOW_JAVADOC, KeyStroke.getKeyStroke(
				KeyEvent.VK_F1, InputEvent.SHIFT_MASK), schema,
				registeredActions);

		// no default key stroke
		addShortcutIfAbsent(ACTION_SHOW_JAVADOC_OVERVIEW, null, schema,
				registeredActions);

		// Help takes plain F1, while Show Javadoc above takes Shift+F1.
		addShortcutIfAbsent(ACTION_HELP, KeyStroke.getKeyStroke(KeyEvent.VK_F1,
				0), schema, registeredActions);
	}

	protected void addShortcutIfAbsent(String action, KeyStroke stroke,
			ShortcutSchema schema, List registeredActions) {
		// A null key stroke still registers the action, with a null shortcut, so it exists in the
		// schema without a binding.
		if (!registeredActions.contains(action)) {
			schema.addShortcut(action, stroke != null ? new KeyboardShortcut(
					stroke) : null, true);
		}
	}

	/**
	 * Wraps one shortcut in a new single-element list as the schema's setShortcuts call expects.
	 */
	private List toShortcutList(KeyboardShortcut shortcut) {
		List list = new ArrayList();
		list.add(shortcut);
		return list;
	}
}
