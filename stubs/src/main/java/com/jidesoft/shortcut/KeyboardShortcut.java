// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import javax.swing.KeyStroke;

/** A shortcut of one or more key strokes pressed one after the other. */
public class KeyboardShortcut extends Shortcut {
    private final List<KeyStroke> keyStrokes = new ArrayList<>();

    public KeyboardShortcut() {
    }

    public KeyboardShortcut(KeyStroke... keyStrokes) {
        for (KeyStroke ks : keyStrokes) {
            addKeyStroke(ks);
        }
    }

    public void addKeyStroke(KeyStroke keyStroke) {
        if (keyStroke != null) {
            keyStrokes.add(keyStroke);
        }
    }

    public KeyStroke[] getKeyStrokes() {
        return keyStrokes.toArray(new KeyStroke[0]);
    }

    /** The first key stroke, or null. */
    public KeyStroke getKeyStroke() {
        return keyStrokes.isEmpty() ? null : keyStrokes.get(0);
    }

    /**
     * The same shortcut with Ctrl replaced by the Command (meta) key, as on macOS; null if no
     * key stroke uses Ctrl.
     */
    public KeyboardShortcut convertToMacOSX() {
        boolean changed = false;
        KeyboardShortcut mac = new KeyboardShortcut();
        for (KeyStroke ks : keyStrokes) {
            int m = ks.getModifiers();
            if ((m & InputEvent.CTRL_DOWN_MASK) != 0) {
                m = (m & ~InputEvent.CTRL_DOWN_MASK & ~InputEvent.CTRL_MASK) | InputEvent.META_DOWN_MASK;
                changed = true;
            }
            mac.addKeyStroke(KeyStroke.getKeyStroke(ks.getKeyCode(), m, ks.isOnKeyRelease()));
        }
        mac.setContext(getContext());
        mac.setName(getName());
        return changed ? mac : null;
    }

    /** Text of a key stroke in the form {@link #parseKeyStroke(String)} reads, e.g. "ctrl shift F". */
    public static String getKeyStrokeString(KeyStroke keyStroke) {
        if (keyStroke == null) {
            return "";
        }
        String s = keyStroke.toString();
        return s.replace("pressed ", "");
    }

    /** Reads a key stroke such as "ctrl shift F" or "alt pressed DELETE"; null if it is not valid. */
    public static KeyStroke parseKeyStroke(String text) {
        if (text == null) {
            return null;
        }
        KeyStroke ks = KeyStroke.getKeyStroke(text);
        if (ks == null) {
            String t = text.trim();
            int last = t.lastIndexOf(' ');
            ks = KeyStroke.getKeyStroke(last < 0 ? "pressed " + t : t.substring(0, last) + " pressed " + t.substring(last + 1));
        }
        return ks;
    }

    /** Human readable text, e.g. "Ctrl+Shift+F, Ctrl+K". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (KeyStroke ks : keyStrokes) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            String mods = InputEvent.getModifiersExText(ks.getModifiers());
            sb.append(mods.isEmpty() ? "" : mods + "+").append(KeyEvent.getKeyText(ks.getKeyCode()));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyboardShortcut && keyStrokes.equals(((KeyboardShortcut) o).keyStrokes)
                && Objects.equals(getContext(), ((KeyboardShortcut) o).getContext());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getKeyStrokes());
    }
}
