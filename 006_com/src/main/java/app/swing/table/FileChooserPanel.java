package app.swing.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A panel with a file-chooser text field and command button.
 * @see FileChooserCellEditor
 */
class FileChooserPanel extends JPanel implements TextSelection {
  private JTextField textField;
  private JButton browseButton;

  /**
   * Creates a new instance.
   */
  public FileChooserPanel() {
    super(new BorderLayout());

    textField = new JTextField();
    browseButton = new JButton("...");

    browseButton.setMargin(new Insets(0, 0, 0, 0));

    browseButton.setPreferredSize(new Dimension(browseButton.getPreferredSize().width,
      textField.getPreferredSize().height));

    browseButton.setFocusable(false);

    setOpaque(false);

    add(textField, BorderLayout.CENTER);
    add(browseButton, BorderLayout.EAST);
  }

  /**
   * Gets the text component of this panel.
   * @return Panel text field.
   */
  public JTextField getTextField() {
    return textField;
  }

  /**
   * Gets the browse button of this panel.
   * @return Panel button.
   */
  public JButton getBrowseButton() {
    return browseButton;
  }

  @Override
  public void removeNotify() {
    // Focus is moved to the parent before removal so it does not get lost with the panel.
    if (browseButton.hasFocus() || textField.hasFocus() || hasFocus())
      getParent().requestFocusInWindow();

    // The button is made unfocusable during removal and then focusable again afterwards.
    browseButton.setFocusable(false);
    super.removeNotify();
    browseButton.setFocusable(true);
  }

  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    // Keys from the field or button are handled normally; key strokes sent to the panel itself,
    // such as those arriving from the table, are forwarded to the text field.
    if (e.getSource() == textField || e.getSource() == browseButton)
      return super.processKeyBinding(ks, e, condition, pressed);

    // Re-target keyboard events from other sources to the text field.
    KeyEvent event = new KeyEvent(textField,
        e.getID(), e.getWhen(), e.getModifiers(),
        e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());

    KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(textField, event);

    // Reports the key as consumed so it is not handled twice.
    return true;
  }

  @Override
  public void requestFocus() {
    textField.requestFocus();
  }

  @Override
  public boolean requestFocusInWindow() {
    return textField.requestFocusInWindow();
  }

  /**
   * Selects text.
   * @param aBegin Index of selection begin.
   * @param anEnd Index of selection end.
   */
  @Override
  public void select(int aBegin, int anEnd) {
    textField.select(aBegin, anEnd);
  }

  /**
   * Selects all text.
   */
  @Override
  public void selectAll() {
    textField.selectAll();
  }
}
