// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import java.awt.event.InputEvent;
import java.util.Objects;

/** A shortcut of a mouse click: button, click count and modifier keys. */
public class MouseShortcut extends Shortcut {
    private final int modifiers;
    private final int button;
    private final int clickCount;

    public MouseShortcut(int modifiers, int button, int clickCount) {
        this.modifiers = modifiers;
        this.button = button;
        this.clickCount = clickCount;
    }

    public int getModifiers() {
        return modifiers;
    }

    public int getButton() {
        return button;
    }

    public int getClickCount() {
        return clickCount;
    }

    /** Text such as "ctrl button1 2" (modifiers, button, click count). */
    public static String getMouseShortcutString(MouseShortcut shortcut) {
        StringBuilder sb = new StringBuilder();
        int m = shortcut.modifiers;
        if ((m & InputEvent.SHIFT_DOWN_MASK) != 0) {
            sb.append("shift ");
        }
        if ((m & InputEvent.CTRL_DOWN_MASK) != 0) {
            sb.append("ctrl ");
        }
        if ((m & InputEvent.META_DOWN_MASK) != 0) {
            sb.append("meta ");
        }
        if ((m & InputEvent.ALT_DOWN_MASK) != 0) {
            sb.append("alt ");
        }
        return sb.append("button").append(shortcut.button).append(' ').append(shortcut.clickCount).toString();
    }

    /** Reads the text written by {@link #getMouseShortcutString(MouseShortcut)}; null if not valid. */
    public static MouseShortcut parse(String text) {
        if (text == null) {
            return null;
        }
        int modifiers = 0;
        int button = 1;
        int clicks = 1;
        for (String part : text.trim().split("\\s+")) {
            switch (part) {
                case "shift" -> modifiers |= InputEvent.SHIFT_DOWN_MASK;
                case "ctrl" -> modifiers |= InputEvent.CTRL_DOWN_MASK;
                case "meta" -> modifiers |= InputEvent.META_DOWN_MASK;
                case "alt" -> modifiers |= InputEvent.ALT_DOWN_MASK;
                default -> {
                    try {
                        if (part.startsWith("button")) {
                            button = Integer.parseInt(part.substring(6));
                        } else {
                            clicks = Integer.parseInt(part);
                        }
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
        }
        return new MouseShortcut(modifiers, button, clicks);
    }

    @Override
    public String toString() {
        return getMouseShortcutString(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MouseShortcut)) {
            return false;
        }
        MouseShortcut s = (MouseShortcut) o;
        return s.modifiers == modifiers && s.button == button && s.clickCount == clickCount
                && Objects.equals(getContext(), s.getContext());
    }

    @Override
    public int hashCode() {
        return Objects.hash(modifiers, button, clickCount);
    }
}
