/*
 * Keeps the code editor's shortcut schemas: one non-editable built-in schema per available
 * KeymapStyle, plus user schemas read from and written to the keymap file that KeymapManager
 * names. The constructor installs the built-ins before loading the file, because a stored schema
 * is kept only if its parent resolves to a schema already present. buildDocument and loadDocument
 * translate between schemas and a keymaps/keymap/action XML tree. The active name is stored as a
 * style id and turned back into the current display name on load. setActiveStyle switches the
 * active schema and saves at once.
 */
package com.welneria.codeeditor.config;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.util.XmlFiles;
import com.install4j.api.Util;
import com.jidesoft.editor.action.EditorShortcutSchema;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.MouseShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchema;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * A manager for all shortcut schemas of the code editor.
 * <p>
 * A built-in schema is installed for each available keymap style. Editable schemas and the
 * active schema name are saved to and loaded from the keymap file.
 *
 * @see ShortcutSchema
 */
public class ShortcutSchemaManager2 extends ShortcutSchemaManager {
	/**
	 * Element and attribute names of the keymap file; changing one stops existing files from being
	 * read in that part. ATTR_KEYSTROKE is used only for mouse shortcuts.
	 */
	private static final String
		KEYMAPS_TAG = "keymaps",
		ATTR_ACTIVE_MAP = "activeMap",
		KEYMAP_TAG = "keymap",
		ACTION_TAG = "action",
		KEYBOARD_SHORTCUT_TAG = "keyboardShortcut",
		MOUSE_SHORTCUT_TAG = "mouseShortcut",
		ATTR_KEYSTROKE = "keystroke",
		ATTR_FIRST_KEYSTROKE = "firstKeystroke",
		ATTR_SECOND_KEYSTROKE = "secondKeystroke",
		ATTR_THIRD_KEYSTROKE = "thirdKeystroke",
		ATTR_NAME = "name",
		ATTR_PARENT = "parent",
		ATTR_CONTEXT = "context",
		ATTR_ID = "id";

	/**
	 * Supplies the keymap file location and the per-style platform shortcuts.
	 */
	private final KeymapManager keymapManager;

	public ShortcutSchemaManager2(KeymapManager keymapManager) {
		this.keymapManager = keymapManager;

		// install built in shortcuts, then load the stored keymaps
		for (KeymapStyle style : KeymapStyle.values()) {
			// A style that is not available, such as INTELLIJ_MACOS when not on macOS, gets no
			// schema, so stored keymaps naming it as parent are dropped on load.
			if (style.isAvailable()) {
				addBuiltInSchema(style);
			}
		}

		load();
	}

	/**
	 * Save the shortcuts
	 */
	public void save() {
		try {
			// An IOException does not propagate; it is shown in an alert over the active window
			// with the exception message.
			XmlFiles.write(buildDocument(), keymapFile());
		} catch (IOException ex) {
			AppContext.getInstance().showAlert(BaseFrame.getActiveWindow(),
				EditorMessages.getString("error.saving.keymap.alert"),
				EditorMessages.getString("error.saving.keymap.message", ex.getMessage()), 0);
		}
	}

	/**
	 * Load the shortcuts
	 */
	private void load() {
		File file = keymapFile();
		// With no file only the built-ins exist; a read or parse error is printed and leaves them
		// as they are.
		if (file.exists()) {
			try {
				loadDocument(XmlFiles.read(file));
			} catch (IOException | JDOMException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Implementation of storing shortcuts as a jdom document
	 *
	 * @return the shortcuts as a {@link Document}
	 */
	private Document buildDocument() {
		Element keymaps = new Element(KEYMAPS_TAG);
		String activeShortcutSchemaName = getActiveShortcutSchemaName();
		// If there is no active name, the activeMap attribute is left out, and loadDocument later
		// passes null as the active name.
		if (activeShortcutSchemaName != null)
			keymaps.setAttribute(ATTR_ACTIVE_MAP, toStoredName(activeShortcutSchemaName));
		Document doc = new Document(keymaps);

		for (ShortcutSchema shortcutSchema : getShortcutSchemas()) {
			// Built-in schemas are never written; the constructor rebuilds them on every start.
			if (!shortcutSchema.isEditable())
				continue;
			Element keymapElt = new Element(KEYMAP_TAG);
			keymaps.addContent(keymapElt);
			keymapElt.setAttribute(ATTR_NAME, shortcutSchema.getName());
			if (shortcutSchema.getParent() != null)
				keymapElt.setAttribute(ATTR_PARENT, shortcutSchema.getParent().getName());

			// Only local shortcuts are written; anything inherited from the parent comes back
			// through setParent on load.
			for (String shortcutKey : shortcutSchema.getLocalShortcutKeys()) {
				Shortcut[] shortcuts = shortcutSchema.getLocalShortcuts(shortcutKey);
				Element actionElt = new Element(ACTION_TAG);
				keymapElt.addContent(actionElt);
				actionElt.setAttribute(ATTR_ID, shortcutKey);

				for (Shortcut shortcut : shortcuts)
					addShortcutElement(actionElt, shortcut,
						shortcut instanceof MouseShortcut ? MOUSE_SHORTCUT_TAG : KEYBOARD_SHORTCUT_TAG);
			}
		}

		return doc;
	}

	/**
	 * Maps a display name back to its style id, so the stored value does not depend on the
	 * platform label; for example, INTELLIJ shown with its macOS label is stored as sys.intellij.
	 * Names of user schemas are returned unchanged.
	 */
	private String toStoredName(String style) {
		for (KeymapStyle value : KeymapStyle.values()) {
			if (value.getDisplayName().equals(style))
				return value.getId();
		}
		return style;
	}

	/**
	 * Add a shortcut element to a parent element
	 *
	 * @param elt      the parent element
	 * @param shortcut the shortcut
	 */
	private static void addShortcutElement(Element elt, Shortcut shortcut, String button) {
		Element shortcutElt = new Element(button);
		elt.addContent(shortcutElt);
		if (shortcut.getName() != null)
			shortcutElt.setAttribute(ATTR_NAME, shortcut.getName());
		if (shortcut.getContext() != null)
			shortcutElt.setAttribute(ATTR_CONTEXT, shortcut.getContext());

		// At most three keystrokes are stored; a keyboard shortcut with more loses the rest.
		if (shortcut instanceof KeyboardShortcut) {
			KeyStroke[] strokes = ((KeyboardShortcut) shortcut).getKeyStrokes();
			if (strokes.length > 0)
				shortcutElt.setAttribute(ATTR_FIRST_KEYSTROKE, KeyboardShortcut.getKeyStrokeString(strokes[0]));
			if (strokes.length > 1)
				shortcutElt.setAttribute(ATTR_SECOND_KEYSTROKE, KeyboardShortcut.getKeyStrokeString(strokes[1]));
			if (strokes.length > 2)
				shortcutElt.setAttribute(ATTR_THIRD_KEYSTROKE, KeyboardShortcut.getKeyStrokeString(strokes[2]));
		} else if (shortcut instanceof MouseShortcut) {
			MouseShortcut mouseShortcut = (MouseShortcut) shortcut;
			shortcutElt.setAttribute(ATTR_KEYSTROKE, MouseShortcut.getMouseShortcutString(mouseShortcut));
		}
	}

	/**
	 * Implementation of loading shortcuts from a jdom document
	 *
	 * @param doc the xml {@link Document}
	 */
	private void loadDocument(Document doc) {
		Element keymaps = doc.getRootElement();

		for (Element keymapElt : keymaps.getChildren(KEYMAP_TAG)) {
			ShortcutSchema shortcutSchema = new ShortcutSchema(keymapElt.getAttributeValue(ATTR_NAME));
			String parent = keymapElt.getAttributeValue(ATTR_PARENT);
			// A keymap with no parent, or whose parent is not among the schemas registered so far,
			// is dropped with all its actions, so a parent keymap must come earlier in the file.
			if (parent == null)
				continue;
			ShortcutSchema parentSchema = getShortcutSchema(parent);
			if (parentSchema == null)
				continue;
			shortcutSchema.setParent(parentSchema);

			for (Element actionElt : keymapElt.getChildren(ACTION_TAG)) {
				String key = actionElt.getAttributeValue(ATTR_ID);
				List<Element> children = actionElt.getChildren();
				if (children.isEmpty()) {
					shortcutSchema.addShortcut(key, null);
				}
				List<Shortcut> shortcuts = new ArrayList<>();
				for (Element child : children) {
					Shortcut shortcut = parseShortcut(child);
					if (shortcut != null)
						shortcuts.add(shortcut);
				}

				shortcutSchema.setShortcuts(key, shortcuts);
			}
			addShortcutSchema(shortcutSchema);
		}

		String activeName = keymaps.getAttributeValue(ATTR_ACTIVE_MAP);
		// A stored style id becomes the current platform's display name, which matches the
		// built-in schema's name; any other value is used as is.
		KeymapStyle style = KeymapStyle.fromId(activeName);
		setActiveShortcutSchemaName(style != null ? style.getDisplayName() : activeName);
	}

	/**
	 * Parse a shortcut from an element
	 *
	 * @param shortcutElt the shortcut element
	 * @return the parsed shortcut
	 */
	private static Shortcut parseShortcut(Element shortcutElt) {
		// Unknown element names, and mouse shortcuts without a keystroke attribute, yield null,
		// which loadDocument leaves out.
		switch (shortcutElt.getName()) {
			case KEYBOARD_SHORTCUT_TAG -> {
				KeyboardShortcut shortcut = new KeyboardShortcut();
				// Keystrokes are added in first, second, third order; a missing attribute is
				// skipped, so a gap does not stop the later strokes.
				addKeyStroke(shortcut, shortcutElt, ATTR_FIRST_KEYSTROKE);
				addKeyStroke(shortcut, shortcutElt, ATTR_SECOND_KEYSTROKE);
				addKeyStroke(shortcut, shortcutElt, ATTR_THIRD_KEYSTROKE);
				String context = shortcutElt.getAttributeValue(ATTR_CONTEXT);
				if (context != null)
					shortcut.setContext(context);
				return shortcut;
			}
			case MOUSE_SHORTCUT_TAG -> {
				String keyStroke = shortcutElt.getAttributeValue(ATTR_KEYSTROKE);
				if (keyStroke != null) {
					MouseShortcut mouseShortcut = MouseShortcut.parse(keyStroke);
					String context = shortcutElt.getAttributeValue(ATTR_CONTEXT);
					if (context != null)
						mouseShortcut.setContext(context);
					return mouseShortcut;
				}
			}
		}
		return null;
	}

	/**
	 * Add a keystroke to the shortcut from an element's attribute
	 *
	 * @param shortcut the shortcut to add to
	 * @param elt      the element
	 * @param attr     the name of the attribute
	 */
	private static void addKeyStroke(KeyboardShortcut shortcut, Element elt, String attr) {
		String keystrokeStr = elt.getAttributeValue(attr);
		if (keystrokeStr != null) {
			KeyStroke keyStroke = KeyboardShortcut.parseKeyStroke(keystrokeStr);
			shortcut.addKeyStroke(keyStroke);
		}
	}

	private File keymapFile() {
		return keymapManager.getKeymapFile();
	}

	private void addBuiltInSchema(KeymapStyle style) {
		ShortcutSchema builtIn = new EditorShortcutSchema();
		// on macOS, replace keyboard shortcuts with their macOS variants
		if (Util.isMacOS()) {
			// Each keyboard shortcut that has a macOS conversion is replaced by it; those without
			// one stay as they are.
			for (String key : builtIn.getShortcutKeys()) {
				Shortcut[] shortcuts = builtIn.getShortcuts(key);
				for (Shortcut shortcut : shortcuts) {
					if (shortcut instanceof KeyboardShortcut) {
						Shortcut macShortcut = ((KeyboardShortcut) shortcut).convertToMacOSX();
						if (macShortcut != null) {
							builtIn.removeShortcut(key, shortcut);
							builtIn.addShortcut(key, macShortcut);
						}
					}
				}
			}
		}
		// The display name becomes the schema name, which the active-name mapping in buildDocument
		// and loadDocument relies on; non-editable keeps the schema out of the file.
		builtIn.setName(style.getDisplayName());
		builtIn.setEditable(false);

		// Runs after the macOS conversion, so whatever it changes is not passed through
		// convertToMacOSX.
		keymapManager.applyPlatformShortcuts(builtIn, style);

		addShortcutSchema(builtIn);
	}

	public void setActiveStyle(KeymapStyle style) {
		// The display name matches the built-in schema's name; save then writes it out as the
		// style id.
		setActiveShortcutSchemaName(style.getDisplayName());
		save();
	}
}
