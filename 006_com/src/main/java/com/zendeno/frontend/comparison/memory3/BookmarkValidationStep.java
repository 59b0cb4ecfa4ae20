/*
 * Validation action for the comparison type page: if the bookmark value type is selected but the
 * bookmark combo has no selected item, it sets a message, moves focus to the combo and returns
 * false; in every other case it passes.
 */
package com.zendeno.frontend.comparison.memory3;

import com.welneria.framework.wizard.SimpleAction;
import com.welneria.framework.wizard.WizardPanel2;

class BookmarkValidationStep extends SimpleAction {
  final ComparisonTypePage page;

  BookmarkValidationStep(ComparisonTypePage page, String title) {
    super(title);
    this.page = page;
  }

  @Override
  public boolean validate(WizardPanel2 panel) {
    if (page.valueTypeSelector.isSelected(TelemetryValueType.BOOKMARK) && page.bookmarkSelector.getSelectedComparisonItem() == null) {
      setMessage("Please select a bookmark.");
      setFocusTarget(page.bookmarkSelector);
      return false;
    }
    return true;
  }
}
