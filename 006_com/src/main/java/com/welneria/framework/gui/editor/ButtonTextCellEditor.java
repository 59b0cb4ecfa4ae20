package com.welneria.framework.gui.editor;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.KeyBindings2;
import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Text editor with buttons alongside the text field.
 */
public abstract class ButtonTextCellEditor extends TextFieldCellEditor implements FocusListener
{
  /**
   * Alt+C; subclasses can pass it to createBrowseButton as a shortcut that is bound on the text
   * field.
   */
  protected static final KeyStroke clearKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.ALT_MASK);

  /**
   * True when the last focus loss was temporary, so regaining focus keeps the caret and selection
   * instead of reselecting all.
   */
  private boolean temporaryFocusLoss;
  /**
   * Built lazily on the first edit and reused for every later cell, so the side buttons are
   * created only once.
   */
  private JPanel panel;

  public ButtonTextCellEditor()
  {
    super(String.class);
  }

  /**
   * Implementations append JComponents to the list; they are laid out left to right west of the
   * text field.
   */
  protected abstract void addWestComponents(List buttons);

  /**
   * Implementations append JComponents to the list; they are laid out left to right east of the
   * text field.
   */
  protected abstract void addEastComponents(List buttons);

  /**
   * We override this to add focus listener
   */
  protected JTextField createTextField()
  {
    // Listens for focus so that a non-temporary focus gain selects all text.
    final JTextField textField = super.createTextField();
    textField.addFocusListener(this);
    return textField;
  }

  /**
   * Overrides superclass method.
   *
   * @param table  the JTable that is asking the editor to edit; can be null
   * @param value  the value of the cell to be edited; it is up to the specific
   *               editor to interpret and draw the value. For example, if value is
   *               the string "true", it could be rendered as a string or it could
   *               be rendered as a check box that is checked. null is a valid value
   * @param isSelected true if the cell is to be rendered with highlighting
   * @param row    the row of the cell being edited
   * @param column the column of the cell being edited
   * @return the component for editing
   */
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    final JComponent component = (JComponent) super.getTableCellEditorComponent(table, value, isSelected, row, column);

    // prepareTable and the add*Components hooks run only on the first call, with the table of that
    // call.
    if (panel == null)
    {
      prepareTable(table);

      final ArrayList westButtons = new ArrayList();
      addWestComponents(westButtons);

      final ArrayList eastButtons = new ArrayList();
      addEastComponents(eastButtons);

      panel = createEditorPanel(component, westButtons, eastButtons);
    }

    // Focus is requested later because the panel is not yet added to the table when this method
    // returns.
    SwingUtilities.invokeLater(new FocusEditorTask(this));
    return panel;
  }

  /**
   * Hook run once before the buttons are created; does nothing by default.
   */
  protected void prepareTable(JTable table)
  {
  }

  /**
   * AWT FocusListener interface: focus event.
   */
  public void focusGained(FocusEvent e)
  {
    if (!temporaryFocusLoss)
    {
      focusAndSelectAll();
    }
  }

  public void focusAndSelectAll()
  {
    _textField.setSelectionStart(0);
    _textField.setSelectionEnd(_textField.getText().length());
    _textField.requestFocus();
  }

  /**
   * Moves the focus to the text field; used by the helper classes of this package.
   */
  void requestTextFieldFocus()
  {
    _textField.requestFocus();
  }

  /**
   * AWT FocusListener interface: focus lost event.
   */
  public void focusLost(FocusEvent e)
  {
    // Remembered for the next focusGained; a temporary loss, such as to a popup, keeps the current
    // selection.
    temporaryFocusLoss = e.isTemporary();
  }

  protected JButton createBrowseButton(ActionListener listener, String tooltip, KeyStroke keyStroke)
  {
    // Width is forced to 20 pixels while the look and feel's preferred height is kept.
    JButton button = new JButton("...");

    Dimension dim = button.getPreferredSize();
    dim.width = 20;
    button.setPreferredSize(dim);
    ButtonUtils.fixSize((JComponent) button);

    button.addActionListener(listener);
    // The shortcut is bound on the text field, since the button itself never takes focus.
    KeyBindings2.bindListener(0, button, _textField, listener, keyStroke.getKeyCode(), keyStroke.getModifiers());

    // set tooltip with shortcut string added
    button.setToolTipText(tooltip + KeyBindings2.getAcceleratorText(keyStroke));
    // Not focusable, so clicking the button does not take focus from the text field and end the
    // edit.
    button.setFocusable(false);

    return button;
  }

  protected JPanel createEditorPanel(JComponent component, List westButtons, List eastButtons)
  {
    final JPanel pnl = new JPanel(new BorderLayout());
    pnl.setOpaque(false);
    // The panel can be focusable because whenever it gains focus the adapter below passes focus on
    // to the text field.
    pnl.setFocusable(true);

    final Box boxWest = Box.createHorizontalBox();
    for (Iterator iterator = westButtons.iterator(); iterator.hasNext();)
    {
      // Every list entry must be a JComponent or this cast fails.
      JComponent jComponent = (JComponent) iterator.next();
      boxWest.add(jComponent);
    }
    pnl.add(boxWest, BorderLayout.WEST);
    pnl.add(component, BorderLayout.CENTER);

    final Box boxEast = Box.createHorizontalBox();
    for (Iterator iterator = eastButtons.iterator(); iterator.hasNext();)
    {
      JComponent jComponent = (JComponent) iterator.next();
      boxEast.add(jComponent);
    }
    pnl.add(boxEast, BorderLayout.EAST);

    pnl.addFocusListener(new TextFieldFocusAdapter(this));
    return pnl;
  }

}
