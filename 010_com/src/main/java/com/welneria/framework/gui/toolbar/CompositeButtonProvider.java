package com.welneria.framework.gui.toolbar;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

/**
 * Joins the buttons of two providers, the first provider's buttons before the second's; either may
 * be null.
 */
public class CompositeButtonProvider implements ButtonProvider {
  private ButtonProvider first, second;
  private AbstractButton[] cachedButtons;

  public CompositeButtonProvider(ButtonProvider first, ButtonProvider second) {
    this.first = first;
    this.second = second;
  }

  public ButtonProvider getFirst() {
    return first;
  }

  public void setFirst(ButtonProvider first) {
    if (this.first != first) {
      cachedButtons = null;
    }
    this.first = first;
  }

  public ButtonProvider getSecond() {
    return second;
  }

  public void setSecond(ButtonProvider second) {
    if (this.second != second) {
      cachedButtons = null;
    }
    this.second = second;
  }

  @Override
  public boolean isDirty() {
    return (first != null && first.isDirty()) || (second != null && second.isDirty());
  }

  @Override
  public AbstractButton[] getButtons() {
    if (isDirty() || cachedButtons == null) {
      AbstractButton[] firstButtons = first == null ? new AbstractButton[0] : first.getButtons();
      AbstractButton[] secondButtons = second == null ? new AbstractButton[0] : second.getButtons();
      // The first button of the second provider is set off by a spacer from the first's buttons.
      if (firstButtons.length > 0 && secondButtons.length > 0) {
        secondButtons[0].putClientProperty("spacer", Boolean.TRUE);
      }
      cachedButtons = new AbstractButton[firstButtons.length + secondButtons.length];
      System.arraycopy(firstButtons, 0, cachedButtons, 0, firstButtons.length);
      System.arraycopy(secondButtons, 0, cachedButtons, firstButtons.length, secondButtons.length);
    }
    return cachedButtons;
  }

  /** Adds the joined buttons to the tool bar, a separator before each button flagged with a spacer. */
  public void addTo(JToolBar toolBar) {
    for (AbstractButton button : getButtons()) {
      if (button.getClientProperty("spacer") != null && button.getClientProperty("preventSpacer") == null) {
        toolBar.addSeparator();
      }
      toolBar.add(button);
    }
  }
}
