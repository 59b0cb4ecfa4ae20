package com.app.ui;

import com.app.core.PlatformInfo;
import com.l2fprod.common.swing.JButtonBar;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonBarUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;

/**
 * Keeps track of the buttons as they are added to the button bar.
 */
public class NavigableButtonBar extends JButtonBar
{
  /**
   * The buttons and their models are kept in matching order: index i in one list is the same
   * button as index i in the other.
   */
  private List<AbstractButton> buttons;
  private List<ButtonModel> buttonModels;
  private ButtonGroup buttonGroup;

  /**
   * Binds the up and down keys so the buttons can be treated
   * as a toggle button group.
   *
   * @param orientation is JButtonBar.HORIZONTAL or JButtonBar.VERTICAL
   */
  public NavigableButtonBar(int orientation)
  {
    super(orientation);

    // The group makes the bar act like toggle buttons: selecting one deselects the others.
    buttonGroup = new ButtonGroup();
    buttons = new ArrayList<AbstractButton>();
    buttonModels = new ArrayList<ButtonModel>();

    // Move to the previous button.
    KeyBindings.createActionBinding(
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
      this,
      this,
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          moveSelection(-1);
        }
      },
      KeyEvent.VK_UP,
      0);

    // Move to the next button.
    KeyBindings.createActionBinding(
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
      this,
      this,
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          moveSelection(1);
        }
      },
      KeyEvent.VK_DOWN,
      0);

    // The Blueish UI is installed only when the platform check is false.
    if (!PlatformInfo.isBlueishButtonBarAllowed())
    {
      setUI(new BlueishButtonBarUI());
    }
  }

  /**
   * Changes the toggle selection by the specified increment.
   *
   * @param offset is the shift in toggle selection, which may be zero,
   *   relative to the current toggle selection
   */
  public void moveSelection(final int offset)
  {
    ButtonModel selection = buttonGroup.getSelection();
    // With no selection, indexOf gives -1, so moving down selects the first button and moving up
    // is ignored.
    int newIndex = buttonModels.indexOf(selection) + offset;
    if ((newIndex < 0) || (newIndex >= buttonModels.size()))
    {
      return; // newIndex is to left of first or right of last
    }

    AbstractButton button = buttons.get(newIndex);
    button.setSelected(true);
    button.requestFocus();
  }

  /**
   * Adds extra width to the button bar for the Aqua look and feel.
   */
  public Dimension getPreferredSize()
  {
    Dimension size = super.getPreferredSize();
    if (PlatformInfo.isAquaLookAndFeel())
    {
      // Aqua needs 10 extra pixels of width; the height is unchanged.
      size.width += 10;
    }
    return size;
  }

  /**
   * Prevents the bar from shrinking below its preferred size.
   */
  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }

  /**
   * Keeps track of added toggle buttons to use them for keyboard navigation.
   */
  public Component add(final Component button)
  {
    // Only buttons are tracked for navigation; other components are added without being tracked.
    if (button instanceof AbstractButton)
    {
      AbstractButton abstractButton = (AbstractButton) button;
      buttonGroup.add(abstractButton);
      buttons.add(abstractButton);
      buttonModels.add(abstractButton.getModel());
    }
    return super.add(button);
  }
}
