/*
 * Base step for snapshot chooser pages. After the inherited validation passes, it calls onDispose
 * on the comparison; if the comparison is then ready and hasPermission is false, it queues a
 * FailOnErrorAction with stopOnError set.
 */
package com.zendeno.frontend.comparison;

public abstract class ComparisonChooserBase extends ComparisonStep {

  protected ComparisonChooserBase(ComparisonController comparison, String pageId) {
    super(comparison, pageId);
  }

  @Override
  public boolean validate() {
    if (!super.validate()) {
      return false;
    }

    // Queues an analysis that returns to this step if it fails.
    ComparisonController comparison = getComparison();
    comparison.onDispose();
    if (comparison.isReady() && !hasPermission()) {
      getWizard().queueAction(new FailOnErrorAction(this, true));
    }

    return true;
  }
}
