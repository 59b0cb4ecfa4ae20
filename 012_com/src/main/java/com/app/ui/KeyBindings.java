/*
 * Static helpers that wire Swing key strokes to actions through a component's input and action
 * maps, and format key strokes as menu-style text. Each binding uses a fresh Object as its map
 * key, so it cannot clash with existing entries. createNamedActionBinding returns that key so that
 * bindExistingKey can route further strokes to the same action.
 */
package com.app.ui;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class KeyBindings {

    private KeyBindings() {
    }

    public static void bindKeyStroke(int condition, JComponent component, KeyStroke keyStroke, Action action) {
        Object key = new Object();
        component.getInputMap(condition).put(keyStroke, key);
        component.getActionMap().put(key, action);
    }

    public static Object createActionBinding(int condition, JComponent action, JComponent key, ActionListener listener,
            int keyCode, int modifiers) {
        return createNamedActionBinding(condition, action, key, listener, null, keyCode, modifiers);
    }

    /**
     * The stroke is registered on the maps of the key component, while the action component and
     * listener go to the ForwardingAction; command may be null, as createActionBinding passes.
     */
    public static Object createNamedActionBinding(int condition, JComponent action, JComponent key,
            ActionListener listener, String command, int keyCode, int modifiers) {
        ForwardingAction forwardingAction = new ForwardingAction(action, listener, command);
        KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, modifiers);
        Object object = new Object();
        key.getInputMap(condition).put(stroke, object);
        key.getActionMap().put(object, forwardingAction);
        return object;
    }

    public static void bindExistingKey(int condition, Object key, JComponent component, int keyCode, int modifiers) {
        KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, modifiers);
        component.getInputMap(condition).put(stroke, key);
    }

    public static String getAcceleratorSuffix(KeyStroke keyStroke) {
        return keyStroke == null ? "" : " (" + KeyBindings.getKeyStrokeText(keyStroke) + ")";
    }

    /**
     * Uses the look and feel's accelerator delimiter, or + when none is set, and adds modifier
     * text only when modifiers are present; Ctrl+S renders as modifier text, delimiter, then S.
     */
    public static String getKeyStrokeText(KeyStroke accelerator) {
        String delimiter = UIManager.getString("MenuItem.acceleratorDelimiter");
        if (delimiter == null) {
            delimiter = "+";
        }
        StringBuffer keys = new StringBuffer();
        int modifiers = accelerator.getModifiers();
        if (modifiers > 0) {
            keys.append(KeyEvent.getKeyModifiersText(modifiers));
            keys.append(delimiter);
        }
        int keyCode = accelerator.getKeyCode();
        // A key code of 0 marks a typed-character stroke, so its char is shown instead; a space is
        // named through the key text of code 32 rather than appended as a blank.
        if (keyCode != 0) {
            keys.append(KeyEvent.getKeyText(keyCode));
        } else if (accelerator.getKeyChar() == ' ') {
            keys.append(KeyEvent.getKeyText(32));
        } else {
            keys.append(accelerator.getKeyChar());
        }
        return keys.toString();
    }

}
