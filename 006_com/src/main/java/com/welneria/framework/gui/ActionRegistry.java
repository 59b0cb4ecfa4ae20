package com.welneria.framework.gui;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Registers the key strokes of actions on components and gives the text of key strokes, through
 * {@link KeyBindings}.
 */
public class ActionRegistry {

  private ActionRegistry() {
  }

  /** Binds the action's accelerator key on the component. */
  public static void register(int condition, JComponent component, Action action) {
    KeyBindings.bindAction(condition, component, action);
  }

  /** Runs the listener when the key stroke is pressed on the trigger component. */
  public static Object register(int condition, JComponent bindComponent, JComponent triggerComponent,
                                ActionListener listener, int keyCode, int modifiers) {
    return KeyBindings.bindKeyCode(condition, bindComponent, triggerComponent, listener, keyCode, modifiers);
  }

  /** The key stroke as text, such as Ctrl+Alt+P. */
  public static String getKeyStrokeText(KeyStroke keyStroke) {
    return KeyBindings.keyStrokeToText(keyStroke);
  }

  public static String getAcceleratorText(KeyStroke keyStroke) {
    return keyStroke == null ? "" : KeyBindings.keyStrokeToText(keyStroke);
  }

  /** The key stroke as " [Ctrl+Z]" for appending to a description; empty for none. */
  public static String describe(KeyStroke keyStroke) {
    return KeyBindings.formatKeyStroke(keyStroke);
  }
}
