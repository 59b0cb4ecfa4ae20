/*
 * Supplies the placeholder for a comparison window with no comparisons: a fixed prompt, a
 * disabled-snapshots icon and no action. hasContent becomes true as soon as the window's
 * comparison list holds at least one view.
 */
package com.zendeno.frontend.comparison;

import com.common.ui.widget.UiAction;
import com.zendeno.frontend.frame.view.ViewPlaceholder;
import com.zendeno.frontend.FrontendApplication;

import javax.swing.Icon;

public class EmptyStateProvider extends ViewPlaceholder<TreeContext> {

  private final static Icon emptyIcon =
    FrontendApplication.loadIcon("snapshots_disabled_24.png");

  @Override
  public boolean hasContent(TreeContext context) {
    return context.getComparisons().getComparisons().size() > 0;
  }

  @Override
  public String getMessage(TreeContext context) {
    return "Please select snapshots on the left and create a comparison";
  }

  @Override
  public Icon getIcon(TreeContext context) {
    return emptyIcon;
  }

  @Override
  public UiAction getAction(TreeContext context) {
    return null;  // none
  }

  /**
   * Object.clone gives a field-by-field copy, and because the icon is static every copy shares it.
   */
  @Override
  public ViewPlaceholder<TreeContext> copy() {
    try {
      return (EmptyStateProvider)clone();
    } catch (CloneNotSupportedException ex) {
      return null;
    }
  }
}
