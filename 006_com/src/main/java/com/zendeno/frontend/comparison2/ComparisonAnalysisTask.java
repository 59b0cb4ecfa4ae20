/*
 * Callable that builds a comparison's result panel from prepared data. Comparison.runComparison
 * passes it to callOnEdt and casts the returned object to ComparisonPanel.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

import java.util.concurrent.Callable;

class ComparisonAnalysisTask implements Callable {
  final ComparisonData options;
  final Comparison comparison;

  ComparisonAnalysisTask(Comparison comparison, ComparisonData comparisonWizard) {
    this.comparison = comparison;
    this.options = comparisonWizard;
  }
  public ComparisonPanel compute() throws Exception {
    return comparison.createResult(options);
  }
  
  @Override
  public Object call() throws Exception {
    return compute();
  }
}
