/*
 * Builds the displayed call tree from an async tree builder result, using the rootless flag and
 * the async mode chosen in its AsyncTreePanel header. Analyses that require monotonously
 * decreasing values are refused with a warning unless the panel's decreasing option is selected.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.calltree.async.AsyncTreeBuilder;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.actions3.ActionSettings;
import com.zendeno.frontend.views.calltree.analysis.model.Analysis;
import com.zendeno.frontend.actions3.NodeModel;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class AsyncCallTreeView extends TreeAnalysisView {
  public AsyncCallTreeView(ViewContext viewContext, Analysis analysis, NodeModel analysisMode) {
    super(viewContext, analysis, analysisMode);
    setTitle(FrontendMessages.getMessage("async.call.tree.view.title"));

  }

  protected AsyncTreePanel<AsyncTreeBuilder.Result> createAsyncTree() {
    return new AsyncTreePanel<AsyncTreeBuilder.Result>((MainWindow)getFrame(), getTreeSettings(), this);
  }

  /**
   * Rebuilt on each call, so every refresh uses the panel's current async mode.
   */
  protected CallTreeNode2 buildAsyncRoot(AsyncTreeBuilder.Result result) {
    return result.build(isRootless(), ((AsyncTreePanel)getTreeView()).getAsyncMode());
  }

  @Override
  public Analysis buildNode(DefaultMutableTreeNode node, List path, ActionSettings settings) {
    // Returns null and creates no analysis when the settings require decreasing values that the
    // panel's option does not guarantee; the warning names that option's label.
    if (settings.requiresMonotonousValues() && !((AsyncTreePanel)getTreeView()).isDecreasing()) {
      DialogUtil.showMessage(this, FrontendMessages.getMessage("call.tree.async.roots.alert"),
              FrontendMessages.buildText("call.tree.async.roots.message", "The values in the call tree must be monotonously decreasing to perform this analysis.\n\n" +
                        "Select the \"{0}\" option and try again.").
                        format(((AsyncTreePanel)getTreeView()).getOptionLabel()),
              JOptionPane.WARNING_MESSAGE);
      return null;
    } else {
      return super.buildNode(node, path, settings);
    }
  }

  @Override
  public boolean isAsyncAllowed() {
    // Async mode is allowed only when the view is not rootless.
    return !isRootless();
  }

  @Override
  protected CallTreeNode2 getRootTree(CallTreeBase t){
    // The root entry must be an AsyncTreeBuilder.Result, or the cast throws ClassCastException.
    return buildAsyncRoot((AsyncTreeBuilder.Result)t);
  }

  @Override
  protected TitledNodePanel createTreeView() {
    return createAsyncTree();
  }
}
