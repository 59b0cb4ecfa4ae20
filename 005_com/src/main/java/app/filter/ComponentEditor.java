package app.filter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * An editor that displays a button to the right of a text component. This is meant to be used as a
 * base class for editors created for a specified component, which is visually displayed inside the
 * editor.
 */
abstract class ComponentEditor extends BaseEditor {

  /**
   * Action command key for the action event fired by the button. This key is used to access a
   * JComponent's client properties. Property key maps to a button action command which is used as
   * the action command for the action events fired by the button.
   */
  static final String ACTION_COMMAND_KEY = "JTextFieldJButtonEditor.actionCommand";

  /**
   * Panel shown as the editor.
   */
  ButtonPanel buttonPanel;

  /**
   * Creates a new ComponentEditor object.
   */
  ComponentEditor(Settings pSettings, Map pProperties, JTextComponent pComponent) {
    super(pSettings, pProperties, pComponent);
  }

  /**
   * Initialized the panel etc.
   */
  void initComponent(Settings pSettings, Map pProperties) {
    // create and store components
    buttonPanel = new ButtonPanel(textComponent);

    // Only Enter without modifiers commits, so combinations such as Ctrl+Enter are left to other
    // handlers.
    textComponent.addKeyListener(new KeyAdapter() {
      private final ComponentEditor editor;
      {
        editor = ComponentEditor.this;
      }

      /**
       * Commits the text when Enter is pressed without modifiers.
       */
      public void keyPressed(KeyEvent pE) {
        if (KeyEvent.VK_ENTER == pE.getKeyCode() && 0 == pE.getModifiers()) {
          editor.commitText();
        }
      }
    });
  }

  /**
   * Returns the button panel.
   */
  public JComponent getEditorComponent() {
    return buttonPanel;
  }

  /**
   * Notifies that value in the text field was changed.
   */
  protected void commitText() {
    textChanged(textComponent.getText(), true);
  }

  /**
   * Enableses or disables the editor.
   */
  public void setEditorEnabled(boolean pFlag) {
    boolean enabled = textComponent.isEnabled();
    // Nothing happens when the state already matches, which keeps enabledChanged from firing for
    // no change.
    if (enabled != pFlag) {
      buttonPanel.setEnabled(pFlag);
      enabledChanged(enabled, pFlag);
    }
  }

  /**
   * Returns a background according to the components enable state.
   */
  Color pickBackground(boolean pEnabled) {
    return pEnabled ? UiDefaults.getColor("TextField.background")
        : UiDefaults.getColor("TextField.inactiveBackground");
  }

  /**
   * Listener for button click events. used to forward an action events from the button
   */
  private static final class ButtonClickListener extends MouseAdapter {

    /**
     * Listener to notify.
     */
    private final ActionListener listener;

    ButtonClickListener(ActionListener pListener) {
      listener = pListener;
    }

    /**
     * Invoked when the mouse is released on the component.
     */
    public void mouseReleased(MouseEvent pE) {
      // Modifiers are taken from the event being dispatched, not from pE, and stay 0 when that
      // event is neither an InputEvent nor an ActionEvent.
      int modifiers = 0;

      AWTEvent currentEvent = EventQueue.getCurrentEvent();
      if (currentEvent instanceof InputEvent) {
        modifiers = ((InputEvent) currentEvent).getModifiers();
      }
      else if (currentEvent instanceof ActionEvent) {
        modifiers = ((ActionEvent) currentEvent).getModifiers();
      }

      Object source = pE.getSource();

      listener.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED,
          getActionCommand(source), EventQueue.getMostRecentEventTime(), modifiers));
    }

    /**
     * Returns the action command to use in the event.
     */
    private static String getActionCommand(Object pSource) {
      // A missing or non-String client property gives a null action command.
      if (pSource instanceof JComponent) {
        Object value = ((JComponent) pSource).getClientProperty(ACTION_COMMAND_KEY);
        if (value instanceof String) {
          return (String) value;
        }
      }

      return null;
    }
  }

  /**
   * A panel in the center of which a component is shown and to the right is a button displayed.
   */
  static class ButtonPanel extends JPanel {

    /**
     * Creates a new ButtonPanel object.
     */
    ButtonPanel(JComponent pComponent) {
      super(new BorderLayout());
      add(pComponent, BorderLayout.CENTER);
      // The button width -1 keeps its own preferred width while its height follows the component,
      // so both line up in one row.
      add(createButton(-1, pComponent.getPreferredSize().height), BorderLayout.EAST);
      setOpaque(false);
    }

    /**
     * Enableses or disables the panel .
     */
    public void setEnabled(boolean pEnabled) {
      super.setEnabled(pEnabled);

      // Children are enabled with the panel so the text component and button follow its state.
      for (int i = 0, c = getComponentCount(); i < c; i++) {
        getComponent(i).setEnabled(pEnabled);
      }
    }

    /**
     * Factory for the button.
     */
    protected AbstractButton createButton(int pWidth, int pHeight) {
      AbstractButton result;

      result = new JButton("...");
      result.setMargin(new Insets(0, 0, 0, 0));

      // A value of -1 leaves that dimension at the button's own preferred size; the preferred size
      // is fixed only when at least one is given.
      if (pWidth > -1 || pHeight > -1) {
        Dimension d = result.getPreferredSize();

        if (pWidth > -1) {
          d.width = pWidth;
        }

        if (pHeight > -1) {
          d.height = pHeight;
        }

        result.setPreferredSize(d);
      }

      return result;
    }

    /**
     * Adds a action listener to the button. If the button is no AbstractButton, the listener is
     * wrapped in a mouse listener and the action events fired on the button have:
     * <ul>
     * <li>the button as source
     * <li>an action command as stored under the key <code>ACTION_COMMAND_KEY</code> in the clients
     * properties or <code>null</code>
     * <li>a modifiers bit field as returned by the current event at the time the event occured
     * </ul>
     */
    void addButtonListener(ActionListener pListener) {
      // Index 1 is the button because the constructor adds the component first; with fewer than
      // two children the listener is silently dropped.
      if (getComponentCount() > 1) {
        Component component = getComponent(1);
        if (component instanceof AbstractButton) {
          ((AbstractButton) component).addActionListener(pListener);
        }
        else {
          component.addMouseListener(new ButtonClickListener(pListener));
        }
      }
    }

    AbstractButton getButton() {
      // Throws when the child at index 1 is missing or is not an AbstractButton.
      return (AbstractButton) getComponent(1);
    }
  }
}
