/*
 * Dropdown arrow button for a JIDE combo box whose clicks open the combo's popup. Its button model
 * keeps it drawn pressed while that popup is visible, ignoring release and rollover-off requests
 * during that time. A popup listener, added on the first press, clears the pressed state and
 * restores the last requested rollover when the popup hides.
 */
package com.welneria.framework.gui;

import com.jidesoft.combobox.AbstractComboBox;
import com.jidesoft.swing.JideButton;

import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ComboBoxArrowButton extends JideButton {

  public static final String COMBO_BOX_BUTTON_NAME = "comboBoxButton";

  private static final Icon ICON = DropdownButton.MENU_ICON;
  private AbstractComboBox comboBox;

  public ComboBoxArrowButton(AbstractComboBox comboBox) {
    super(ICON);
    this.comboBox = comboBox;
    setName(COMBO_BOX_BUTTON_NAME);
    setButtonStyle(2);
    setModel(new ArrowButtonModel());
    // Each click is forwarded to the combo box with a null event.
    addActionListener((event)-> this.comboBox.actionPerformed(null));
  }

  private class ArrowButtonModel extends DefaultButtonModel {

    /**
     * While true, the popup listener's own calls pass the guards in setPressed and setRollover.
     */
    private boolean hidingPopup = false;
    private boolean lastRollover = false;
    private boolean listenerAdded = false;

    protected boolean shouldKeepState() {
      return true;
    }

    @Override
    public void setPressed(boolean pressed) {
      if (pressed) {
        super.setPressed(true);
        // The listener is registered only once per model, on the first press.
        if (!listenerAdded) {
          comboBox.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
              hidingPopup = true;
              if (isPressed())
                setPressed(false);
              if (isRollover())
                setRollover(lastRollover);
              hidingPopup = false;
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }
          });
          listenerAdded = true;
        }
      } else {
        if (hidingPopup || !comboBox.isPopupVisible()) {
          super.setPressed(false);
        }
      }
    }

    @Override
    public void setRollover(boolean rollover) {
      // The requested value is always recorded so the popup listener can restore it after the
      // popup closes.
      lastRollover = rollover;
      if (hidingPopup || rollover || !comboBox.isPopupVisible())
        super.setRollover(rollover);
    }

  }

}
