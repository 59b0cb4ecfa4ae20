/*
 * Shows a call tree with recursions collapsed for the method and line selected in the analysis.
 * buildAnalysis gets allocation options and a tree from the allocations view, then asks a request
 * builder, configured with this view's class filter and thread states, for the collapsed result.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.calltree.TreeRequestBuilder;
import com.zendeno.core.config.profiling.analysis.AnalysisResult;
import com.zendeno.core.config.profiling.analysis.TreeOptions;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.actions3.AllocationsView;
import com.zendeno.frontend.views.calltree.analysis.model.Analysis;
import com.zendeno.frontend.actions3.NodeModel;

import java.util.List;

public class CollapsedRecursionsView extends AnalysisView {
  public CollapsedRecursionsView(ViewContext context, Analysis analysis, NodeModel analysisMode) {
    super(context, analysis, analysisMode);

    setTitle(FrontendMessages.getMessage("collapsed.recursions.view.title"));
  }

  protected CollapsedRecursionsTree createCollapsedTree() {
    return new CollapsedRecursionsTree((MainWindow)getFrame(), this.getTreeSettings(), this);
  }

  @Override
  public boolean isSelectionEnabled() {
    return true;
  }

  @Override
  public AnalysisResult buildAnalysis(AllocationsView subView, List path) {
    // The selected frame supplies both the method id and the line number that the collapse is
    // computed for.
    final CallTreeNode2 rootFrame2 = getAnalysis().getSelectedFrame();
    final TreeOptions childOptions = getAllocationOptions(subView);
    final CallTreeNode2 allocationTree = resolveAllocation(subView, childOptions);
    // When no allocation tree is available, for example when the allocation update command returns
    // nothing, no result is produced.
    if (allocationTree != null) {
      TreeRequestBuilder sessionIntegration = createAnalysisBuilder();
      return sessionIntegration.buildCollapsedRecursions(childOptions, path, allocationTree, rootFrame2.getMethodId(), rootFrame2.getLineNumber(), subView.getOptions());
    }
    return null;
  }

  @Override
  protected TitledNodePanel createTreeView() {
    return createCollapsedTree();
  }

}
