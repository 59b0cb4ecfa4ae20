/*
 * Wraps a JCheckBox as an Editor for a boolean property. The constructor seeds the enabled,
 * highlighted and selected state from a PropertyMap. Clicks and setter changes are reported to
 * listeners through the fire* methods with old and new values. While highlighted, the box does not
 * show the model value, and the first click clears the highlight.
 */
package app.filter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

class CheckBoxField extends Editor {

  public CheckBoxField(PropertyMap model) {
    super(model);
    this.checkBox = new JCheckBox();
    this.checkBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // A click ends the highlighted state before the value event. The old value is the negation
        // of the current selection because the click has just toggled it.
        CheckBoxField.this.setHighlighted(false);
        CheckBoxField.this.fireValueChanged(
            ObjectUtil.toBooleanObject(!CheckBoxField.this.checkBox.isSelected()),
            ObjectUtil.toBooleanObject(CheckBoxField.this.checkBox.isSelected()));
      }
    });
    // Starts at false so that setHighlighted sees a change when the model is highlighted, and so
    // applies the undefined color and fires its event.
    this.highlighted = false;
    this.setHighlighted(model.isHighlighted());

    this.setEnabled(model.isEnabled());
    // A highlighted box keeps JCheckBox's default unselected state, so the model value is not
    // shown.
    if (!this.isHighlighted()) {
      this.checkBox.setSelected(ObjectUtil.toBoolean(model.getValue()));
    }
  }

  @Override
  public Object getValue() {
    return ObjectUtil.toBooleanObject(this.checkBox.isSelected());
  }

  @Override
  public void setValue(Object value) {
    // Events fire only on a real state change; setting the same value is silent.
    final boolean oldState = this.checkBox.isSelected();
    final boolean newState = ObjectUtil.toBoolean(value);
    if (oldState != newState) {
      this.checkBox.setSelected(newState);
      this.fireValueChanged(
          ObjectUtil.toBooleanObject(oldState),
          ObjectUtil.toBooleanObject(newState));
    }
  }

  @Override
  public boolean isEnabled() {
    return this.checkBox.isEnabled();
  }

  @Override
  public void setEnabled(boolean enabled) {
    final boolean oldState = this.isEnabled();
    if (oldState != enabled) {
      this.checkBox.setEnabled(enabled);
      this.fireEnabledChanged(
          oldState,
          enabled);
    }
  }

  @Override
  public boolean isHighlighted() {
    return this.highlighted;
  }

  @Override
  public void setHighlighted(boolean highlighted) {
    if (this.highlighted != highlighted) {
      final boolean oldState = this.highlighted;
      this.highlighted = highlighted;
      // a highlighted box shows the "undefined" color instead of the normal background
      this.checkBox.setBackground(highlighted ?
          UiDefaults.getUndefinedColor() :
          UiDefaults.getColor("CheckBox.background"));
      this.fireHighlightedChanged(
          oldState,
          highlighted);
    }
  }

  @Override
  public JComponent getComponent() {
    return this.checkBox;
  }

  private JCheckBox checkBox;
  private boolean highlighted;
}
