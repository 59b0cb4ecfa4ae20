/*
 * Base panel for picking a value of type E. A read-only text field shows the current text, and an
 * ellipsis button calls onAction. Subclasses implement onAction along with getValue and setValue
 * from ValueEditor. The field shows a placeholder until setText or clear changes it, and focus
 * given to the panel moves on to the button.
 */
package com.zendeno.frontend.detail;

import com.app.ui.BaseDialog;
import com.app.ui.ButtonUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public abstract class SelectorPanel<E> extends JPanel implements ValueEditor<E> {
  // --- FIELDS ---------------------------------------

  private static final String NO_SELECTION_TEXT = "[no selection]";

  private JTextField valueField;
  private JButton browseButton;

  // --- CONSTRUCTORS ---------------------------------------

  protected SelectorPanel() {
    // These overridable steps run from the constructor, before any subclass field initializers.
    // Overrides must not rely on subclass fields, and addListeners needs both components created
    // first.
    createComponents();
    layoutComponents();
    addListeners();
  }

  // --- PUBLIC METHODS ---------------------------------------

  public void focusButton() {
    browseButton.requestFocus();
  }

  public boolean isEmpty() {
    // Empty means blank after trimming, or exactly the placeholder text.
    return valueField.getText().trim().length() == 0 || valueField.getText().equals(NO_SELECTION_TEXT);
  }

  public JComponent getComponent() {
    return this;
  }

  public String getText() {
    return valueField.getText();
  }

  public void clear() {
    valueField.setText(NO_SELECTION_TEXT);
  }

  /**
   * Both child components are switched too, since disabling a JPanel alone leaves its children
   * enabled.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    valueField.setEnabled(enabled);
    browseButton.setEnabled(enabled);
  }

  // --- PROTECTED METHODS ---------------------------------------

  protected void createComponents() {
    valueField = new JTextField(NO_SELECTION_TEXT);
    // The field is not editable, so its text changes only through setText and clear.
    valueField.setEditable(false);
    browseButton = ButtonUtils.createEllipsisButton();
  }

  protected void layoutComponents() {
    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    // A RELATIVE gridx places the field and the button side by side in one row. The field takes
    // all extra width and the button keeps its natural size.
    gbc.gridx = GridBagConstraints.RELATIVE;

    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(valueField, gbc);

    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    add(browseButton, gbc);
  }

  protected void addListeners() {
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SelectorPanel.this.onAction();
      }
    });

    // Focus that arrives at the panel itself is passed on to the browse button.
    addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        browseButton.requestFocus();
      }
    });
  }

  protected abstract void onAction();

  protected void setText(String text) {
    // Text is trimmed before it is shown.
    valueField.setText(text.trim());
  }

  protected BaseDialog getParentDialog() {
    // Returns the nearest enclosing BaseDialog, or null when the panel is not inside one.
    return (BaseDialog) SwingUtilities.getAncestorOfClass(BaseDialog.class, this);
  }
}
