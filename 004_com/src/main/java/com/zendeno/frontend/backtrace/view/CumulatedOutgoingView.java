/*
 * Merges all call sites of the selected method into one outgoing tree. buildAnalysis resolves the
 * allocation tree and, when one exists, builds the cumulated result for the selected method id
 * with this view's call site filter.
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
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.util.List;

/**
 * Displays the merged call sites and their aggregated outgoing call tree.
 */
public class CumulatedOutgoingView extends TreeView {
  public CumulatedOutgoingView(ViewContext context, Analysis analysis, NodeModel analysisMode) {
    super(context, analysis, analysisMode);
    setTitle(FrontendMessages.getMessage("cumulated.outgoing.view.title"));
  }

  protected CumulatedOutgoingTree createMergedTree() {
    return new CumulatedOutgoingTree((MainWindow)getFrame(), getTreeSettings(), this);
  }

  @Override
  public  AnalysisResult buildAnalysis(AllocationsView subView,  List path) {
    TreeOptions childOptions = getAllocationOptions(subView);
    CallTreeNode2 allocationTree = resolveAllocation(subView, childOptions);
    // A null allocation tree yields no result.
    if (allocationTree != null) {
      TreeRequestBuilder sessionIntegration = createAnalysisBuilder();
      return sessionIntegration.buildCumulatedOutgoing(childOptions, path, allocationTree, getAnalysis().getSelectedFrame().getMethodId(), subView.getOptions(), getCallSiteFilter());
    }
    return null;
  }

  @Override
  public boolean isMergeable(CallTreeNode node) {
    // Only call site nodes can be merged.
    return node.isCallSite();
  }

  @Override
  protected TitledNodePanel createTreeView() {
    return createMergedTree();
  }
}
