/*
 * Cell editor for strings that wraps the text field in a panel, with subclass-supplied components
 * to its west and east. The panel is built once, on the first edit, after onTableAttached, and is
 * then reused. Each edit hands focus to the text field later on the event queue. The editor
 * selects all text when the field gains focus, except after a temporary loss of focus.
 * createButton makes buttons that cannot take focus and can also be triggered by a key stroke
 * bound on the text field, with that key shown in the tooltip.
 */
package com.welneria.framework.gui.render;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.SquareButton;
import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class ButtonBarCellEditor extends TextFieldCellEditor implements FocusListener {

  /**
   * Alt+C, offered to subclasses as the key stroke for a button made with createButton.
   */
  protected static final KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(
      KeyEvent.VK_C,
      InputEvent.ALT_DOWN_MASK);

  /**
   * Whether the text field's last loss of focus was temporary. If it was,
   * regaining focus does not select the text again.
   */
  private boolean focusLostTemporarily;

  private JPanel panel;

  public ButtonBarCellEditor() {
    super(String.class);
  }

  protected abstract void addWestComponents(List<JComponent> components);
  protected abstract void addEastComponents(List<JComponent> components);

  @Override
  protected JTextField createTextField() {
    JTextField field = super.createTextField();
    // The editor listens to its own text field, so focusGained and focusLost track the field's
    // focus state.
    field.addFocusListener(this);
    return field;
  }

  @Override
  public Component getTableCellEditorComponent(
      JTable table, Object
      value, boolean isSelected,
      int rowIndex, int vColIndex)
  {
    JComponent superComponent = (JComponent) super.getTableCellEditorComponent(
        table, value, isSelected, rowIndex, vColIndex);

    // The panel is null only on the first call. Later calls reuse it and never call
    // onTableAttached or the add methods again, so only the first table passed in is seen.
    if (panel == null) {
      onTableAttached(table);

      List<JComponent> westComponents = new ArrayList<JComponent>();
      addWestComponents(westComponents);

      List<JComponent> eastComponents = new ArrayList<JComponent>();
      addEastComponents(eastComponents);

      panel = buildPanel(superComponent, westComponents, eastComponents);
    }

    // pass focus on to the text field rather than leaving it on the panel
    SwingUtilities.invokeLater(() -> _textField.requestFocus());

    return panel;
  }

  protected void onTableAttached(JTable table) {
    // optional
  }

  @Override
  public void focusGained(FocusEvent e) {
    // After a temporary loss, such as another window briefly taking focus, getting focus back
    // keeps the user's selection instead of selecting everything again.
    if (!focusLostTemporarily) {
      selectAllAndFocus();
    }
  }

  protected void selectAllAndFocus() {
    // Selects from 0 to the text length; for "abc" that is 0 to 3.
    _textField.setSelectionStart(0);
    _textField.setSelectionEnd(_textField.getText().length());

    // when we focus the column, focus the edit field
    _textField.requestFocus();
  }

  @Override
  public void focusLost(FocusEvent e) {
    focusLostTemporarily = e.isTemporary();
  }

  protected JButton createButton(ActionListener listener, String tooltip, KeyStroke keyStroke) {
    SquareButton copyBtn = new SquareButton();
    copyBtn.addActionListener(listener);

    KeyBindings.bindKeyStroke(0, copyBtn, _textField, listener, keyStroke);
    // The formatted key stroke follows the tooltip text directly, with no separator added here.
    copyBtn.setToolTipText(tooltip + KeyBindings.formatKeyStroke(keyStroke));
    // A button that cannot take focus does not pull focus away from the text field when it is
    // clicked.
    copyBtn.setFocusable(false);

    return copyBtn;
  }

  protected JPanel buildPanel(JComponent superComponent, List<JComponent> westComponents, List<JComponent> eastComponents) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);       // elements still paint transparently
    // The panel has to be focusable to receive focus at all; the listener below then passes that
    // focus on to the text field.
    panel.setFocusable(true);

    Box box = Box.createHorizontalBox();
    // Components are laid out left to right in list order. An empty list leaves an empty box.
    for (JComponent component : westComponents) {
      box.add(component);
    }
    panel.add(box, BorderLayout.WEST);
    panel.add(superComponent, BorderLayout.CENTER);

    box = Box.createHorizontalBox();
    for (JComponent component : eastComponents) {
      box.add(component);
    }
    panel.add(box, BorderLayout.EAST);

    panel.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        _textField.requestFocus();
      }
    });

    return panel;
  }
}
