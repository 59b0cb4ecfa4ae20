/*
 * Registers keystrokes in Swing input and action maps and turns accelerators into display text.
 * Each binding method creates a new Object as the key that links an InputMap entry to its
 * ActionMap entry, so two bindings never share a key. The listener variants wrap the listener in
 * ForwardingAction, which re-issues the event from a chosen source component. shortcutText builds
 * a label from appendModifiers plus the key name, and shortcutSuffix wraps that label in brackets
 * so it can be appended to other text.
 */
package com.welneria.framework.gui;

import com.welneria.framework.util.Platform;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class KeyBindings
{
    /**
     * The constructor is private and every member is static, so the class is never instantiated.
     */
    private KeyBindings()
    {
        super();
    }

    public static void bindAction(int condition, JComponent c, Action a)
    {
        // The fresh key ties the action's ACCELERATOR_KEY stroke in the input map to the action in
        // the action map; the action must carry that accelerator value.
        Object key = new Object();
        c.getInputMap(condition).put((KeyStroke) a.getValue(Action.ACCELERATOR_KEY), key);
        c.getActionMap().put(key, a);
    }

    public static Object bindListener(int condition, JComponent source,
            JComponent destination, ActionListener listener,
            int keyCode, int modifiers)
    {
        // A null action command tells ForwardingAction to keep the command of the incoming event.
        return bindListener(condition, source, destination, listener, null, keyCode, modifiers);
    }

    public static void bindListener(int condition, JComponent source,
            JComponent destination, ActionListener listener, KeyStroke keyStroke)
    {
        // Only the key code and modifiers are passed on, and the keystroke is rebuilt from them.
        bindListener(condition, source, destination, listener, keyStroke.getKeyCode(), keyStroke.getModifiers());
    }

    public static Object bindListener(int condition, JComponent source,
            JComponent destination, ActionListener listener,
            String actionCommand, int keyCode, int modifiers)
    {
        // The source is the component the forwarded event reports and whose enabled state gates
        // it. The destination is where the keystroke is registered. The returned key is the entry
        // used in both of the destination's maps.
        Action action = new ForwardingAction(source, listener, actionCommand);
        KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
        Object key = new Object();
        destination.getInputMap(condition).put(keyStroke, key);
        destination.getActionMap().put(key, action);
        return key;
    }

    public static void bindKey(int condition, Object actionMapKey, JComponent destination, int keyCode, int modifiers)
    {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
        // Only the input map is changed here, so the keystroke does something only if actionMapKey
        // already has an action in the destination's action map.
        destination.getInputMap(condition).put(keyStroke, actionMapKey);
    }

    public static String shortcutSuffix(KeyStroke accelerator)
    {
        // A null accelerator gives an empty suffix; otherwise the text is a space and the shortcut
        // in brackets, for example " [Ctrl+S]".
        if (accelerator == null)
        {
            return "";
        }
        return " [" + shortcutText(accelerator) + "]";
    }

    public static String shortcutText(KeyStroke accelerator)
    {
        StringBuilder retval = new StringBuilder();
        appendModifiers(retval, accelerator.getModifiers());
        int kChar = accelerator.getKeyCode();
        // Pressed and released strokes carry a key code; typed strokes report VK_UNDEFINED and
        // carry a character instead.
        if (kChar != KeyEvent.VK_UNDEFINED)
        {
            retval.append(KeyEvent.getKeyText(kChar));
        } else if (accelerator.getKeyChar() == ' ')
        {
            // A typed space is shown by the key name for code 32, so it does not appear as a
            // blank.
            retval.append(KeyEvent.getKeyText(32));
        } else
        {
            retval.append(accelerator.getKeyChar());
        }
        return retval.toString();
    }

    public static void appendModifiers(StringBuilder retval, int modifiers)
    {
        // The delimiter comes from the look and feel. A null value falls back to "+", and an empty
        // value becomes a single space, so modifiers and key never run together.
        String sep = UIManager.getString("MenuItem.acceleratorDelimiter");
        if (sep == null)
        {
            sep = "+";
        } else if (sep.length() == 0)
        {
            sep = " ";
        }
        // With no modifiers nothing is appended, not even the separator, so a plain F5 reads "F5".
        if (modifiers > 0)
        {
            String tmpValue = KeyEvent.getModifiersExText(modifiers);
            if (Platform.isMac())
            {
                // On macOS the "Meta" in the modifier text is shown as "Cmd".
                tmpValue = tmpValue.replace("Meta", "Cmd");
            }
            retval.append(tmpValue);
            retval.append(sep);
        }
    }

    private static class ForwardingAction extends AbstractAction
    {
        private Component component;
        private ActionListener listener;
        private String actionCommand;

        public ForwardingAction(Component component, ActionListener listener, String actionCommand)
        {
            super();
            this.component = component;
            this.listener = listener;
            this.actionCommand = actionCommand;
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            // While the component is disabled the keystroke is ignored. Otherwise the listener
            // gets a new event whose source is the component. It keeps the original id and
            // modifiers, and its command is the fixed one when that is set.
            if (component.isEnabled())
            {
                listener.actionPerformed(new ActionEvent(component, event.getID(),
                        actionCommand == null ? event.getActionCommand() : actionCommand, event.getModifiers()));
            }
        }
    }
}
