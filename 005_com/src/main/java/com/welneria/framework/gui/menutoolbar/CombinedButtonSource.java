/*
 * Joins two button sources into one toolbar button array, with the first source's buttons ahead of
 * the second's and a separator flag on the second group's first button. getButtons rebuilds and
 * caches the array, the setters drop the cache when a source is replaced, and populateToolBar
 * hands this object to ToolBarBuilder. Unless order is kept, buttons flagged to move left go to
 * the front. The last group's label data is then moved onto the final button.
 */
package com.welneria.framework.gui.menutoolbar;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

public class CombinedButtonSource implements ButtonSource {

  private ButtonSource firstSource, secondSource;
  private AbstractButton[] cachedButtons;
  /**
   * When true, buttons carrying MOVE_TO_LEFT_KEY stay where the merge put them.
   */
  private boolean keepOrder;

  public CombinedButtonSource(ButtonSource first, ButtonSource second) {
    this.firstSource = first;
    this.secondSource = second;
  }

  public void setKeepOrder(boolean keepOrder) {
    this.keepOrder = keepOrder;
  }

  public ButtonSource getFirstSource() {
    return firstSource;
  }

  public void setFirstSource(ButtonSource firstSource) {
    if (this.firstSource != firstSource) {
      cachedButtons = null;
    }
    this.firstSource = firstSource;
  }

  public ButtonSource getSecondSource() {
    return secondSource;
  }

  public void setSecondSource(ButtonSource secondSource) {
    if (this.secondSource != secondSource) {
      cachedButtons = null;
    }
    this.secondSource = secondSource;
  }

  @Override
  public boolean hasButtons() {
    return (firstSource != null && firstSource.hasButtons())
           || (secondSource != null && secondSource.hasButtons());
  }

  @Override
  public AbstractButton[] getButtons() {
    // Any child reporting hasButtons true forces a rebuild; otherwise the earlier array is reused.
    // With one source null, the other source's own array is returned as is, without the left move
    // or the group step.
    if (hasButtons() || cachedButtons == null) {
      if (firstSource == null && secondSource == null) {
        cachedButtons = new AbstractButton[0];
      } else if (firstSource == null) {
        cachedButtons = secondSource.getButtons();
      } else if (secondSource == null) {
        cachedButtons = firstSource.getButtons();
      } else {
        // Merge.
        AbstractButton[] firstButtons = firstSource.getButtons();
        AbstractButton[] secondButtons = secondSource.getButtons();

        // Do not generate a separator before the first item.
        boolean addSpacer = (firstButtons.length > 0 && secondButtons.length > 0);

        if (addSpacer) {
          // Add a separator before the second group.
          secondButtons[0].putClientProperty(SpacerKeys.SPACER, Boolean.TRUE);
        }
        cachedButtons = new AbstractButton[firstButtons.length + secondButtons.length];

        // Copy the combined array.
        System.arraycopy(firstButtons, 0, cachedButtons, 0, firstButtons.length);
        System.arraycopy(secondButtons, 0, cachedButtons, firstButtons.length, secondButtons.length);

        // Move some buttons to the left.
        if (!keepOrder) {
          // Each flagged button at index i moves to index 0, and the i buttons before it shift
          // right by one. Flagged buttons therefore end up in reverse order: [A*, B, C*] stays [A,
          // B, C] at i=0 and becomes [C, A, B] at i=2.
          for (int i = 0; i < cachedButtons.length; i++) {
            AbstractButton leftButton = cachedButtons[i];
            Object needLeftAlign = leftButton.getClientProperty(ToolBarBuilder.MOVE_TO_LEFT_KEY);
            if (Boolean.TRUE.equals(needLeftAlign)) {
              System.arraycopy(cachedButtons, 0, cachedButtons, 1, i);
              cachedButtons[0] = leftButton;
            }
          }
        }

        // Move the group to the end.
        if (cachedButtons.length > 1) {
          ButtonGroupInfo lastGroup = (ButtonGroupInfo)cachedButtons[cachedButtons.length - 1]
              .getClientProperty(ToolBarBuilder.GROUP_KEY);

          // GroupedToolBar stretches a group label from the GROUP_END_KEY button to the button
          // that holds GROUP_KEY. Giving the final button the nearest group's info and end button
          // therefore stretches that label to the end of the toolbar.
          if (lastGroup == null) {
            // Find the last group.
            for (int i = cachedButtons.length - 2; i >= 0; i--) {
              AbstractButton button = cachedButtons[i];
              ButtonGroupInfo group = (ButtonGroupInfo)button.getClientProperty(ToolBarBuilder.GROUP_KEY);
              AbstractButton groupEnd = (AbstractButton)button.getClientProperty(ToolBarBuilder.GROUP_END_KEY);

              if (group != null) {
                // Assign it to the last button.
                cachedButtons[cachedButtons.length - 1].putClientProperty(ToolBarBuilder.GROUP_KEY, group);
                cachedButtons[cachedButtons.length - 1].putClientProperty(ToolBarBuilder.GROUP_END_KEY, groupEnd);

                // Clear it on the original button.
                cachedButtons[i].putClientProperty(ToolBarBuilder.GROUP_KEY, null);
                cachedButtons[i].putClientProperty(ToolBarBuilder.GROUP_END_KEY, null);
                break;
              }
            }
          }
        }
      }
    }

    return cachedButtons;
  }

  public void populateToolBar(JToolBar toolBar) {
    ToolBarBuilder.populateToolBar(toolBar, this);
  }

}
