package com.welneria.framework.gui;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.jidesoft.combobox.AbstractComboBox;

import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * An arrow button for a combo box, managed by a {@code ButtonModel} so that it highlights
 * and unhighlights when the popup is visible/focused.
 *
 */
@SuppressWarnings("serial")
public class ComboBoxArrowButton extends FlatButton
{
  public static final String COMBO_BOX_BUTTON_NAME = "comboBoxButton";

  private static final Icon ARROW_ICON = ComboBoxIcons.arrowIcon;

  private AbstractComboBox comboBox;

  
  public ComboBoxArrowButton(AbstractComboBox comboBox)
  {
    setIcon(ARROW_ICON);
    this.comboBox = comboBox;
    
    // Marks the combo box as a table cell editor through a client property the combo box reads.
    this.comboBox.putClientProperty("AbstractComboBox.isTableCellEditor", true);
    setName(COMBO_BOX_BUTTON_NAME);
    setButtonType(ButtonType.borderless);
    
    // The custom model keeps the button pressed while the popup is open.
    setModel(new ArrowButtonModel());
    
    // Clicking the button forwards a null action to the combo box.
    addActionListener(e -> this.comboBox.actionPerformed(null));
  }
  
  /**
   * A {@code ButtonModel} for checking a combo box's popup state (whether it is visible or not).
   */
  private class ArrowButtonModel extends DefaultButtonModel
  {
    private boolean popupHiding = false;
    private boolean rolloverState = false;
    /**
     * Ensures the popup listener is attached only once, on the first press.
     */
    private boolean listenerAdded = false;
    
    /**
     * Always allow selection.
     */
    protected boolean isSelectable()
    {
        return true;
    }

    /**
     * Set state to pressed (should be 'true'), but ignore an unpress if
     * the comboBox's popup menu is showing (should be cleared for unpressing)
     */
    @Override
    public void setPressed(boolean state)
    {
      if (state)
      {
        // If set to be pressed, pass it through
        super.setPressed(true);
      
        // Attach a listener to the popup menu to know when it has been hidden, which
        //  is when the drop arrow should be unselected (we use the property above
        //  because we can't control when the popup goes invisible, just know when
        //  it is about to do so)
        if (!listenerAdded)
        {
          comboBox.addPopupMenuListener(new PopupMenuListener()
          {
            @Override
            public void popupMenuCanceled(PopupMenuEvent arg0)
            {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
              // Remove from pressed rollover in a fashion similar to what a button click
              //  would do
              popupHiding = true;
              if (isPressed())
              {
                setPressed(false);
              }
              if (isRollover())
              {
                // Restores the last rollover state that was requested while the popup was open.
                setRollover(rolloverState);
              }
              popupHiding = false;
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
          });
          listenerAdded = true;
        }
      }
      else
      {
        // If set to become unpressed, only do so while the popup is hiding or
        //  not visible
        if (popupHiding || !comboBox.isPopupVisible())
        {
          super.setPressed(false);
        }
      }
    }
    
    /**
     * Remember the requested rollover state, and apply it unless it is a rolloff
     * while the popup is visible and not hiding.
     */
    @Override
    public void setRollover(boolean b)
    {
      // Remembered even when ignored, so the real state can be applied once the popup hides.
      rolloverState = b;
      if (popupHiding || b || !comboBox.isPopupVisible())
      {
        super.setRollover(b);
      }
    }
  }
}
