/*
 * Shared base for the actions that inline async executions into a call tree. Its query configurer
 * forces method scope, inlining and no node selection on the request. canAnalyze rejects contexts
 * whose thread selection, filters, removed nodes or tree root would conflict, and warns the user
 * with a dialog. A result of depth zero counts as empty, while subclasses supply the converter and
 * the view.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.NamedMenu;
import com.zendeno.core.a.calltree.AsyncTreeConverter.TreeResult;
import com.zendeno.core.request.MergeConfig;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.request.RequestSpec;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.calltree.async.AbstractSessionTreeView;
import com.zendeno.frontend.calltree.async.AsyncOptionsPanel;

import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public abstract class InlineAsyncAction<R extends TreeResult,D extends AsyncOptionsPanel<R>,V extends AbstractSessionTreeView<R,D>> extends CallTreeAnalysisAction<V,R>
{
  /**
   * Alt plus the platform shortcut modifier plus E.
   */
  public static final KeyStroke inlineKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_MASK | NamedMenu.SHORTCUT_MASK);

  /**
   * Package-private, so only classes in this package can subclass it.
   */
  InlineAsyncAction()
  {
    putValue(NAME, "Inline Async Executions");
    putValue(ACCELERATOR_KEY, inlineKey);
    putValue(SHORT_DESCRIPTION, "Inline async executions and show in a new view");
  }

  @Override
  public Consumer<RequestSpec<?>> getQueryConfigurer()
  {
    return spec -> {
      spec.setScope(ProfileScope.METHOD);
      // Clearing the nodes makes the query cover the whole tree rather than a node selection.
      spec.setNodes(null);
      MergeConfig mergeConfig = spec.getMergeConfig();
      // An existing merge config is replaced by a new MergeConfig filled through copyFrom. When
      // none is set, the spec keeps null.
      if (mergeConfig != null) {
        spec.setMergeConfig(new MergeConfig().copyFrom(mergeConfig));
      }
      spec.setInline(true);
    };
  }

  @Override
  protected boolean isEmptyResult(TreeResult result)
  {
    // The converted tree counts as empty when its depth is zero.
    return result.getDepth() == 0;
  }

  @Override
  protected String getEmptyMessage()
  {
    return "No async executions were found in the call tree";
  }

  @Override
  protected boolean allowsRecursion()
  {
    return false;
  }

  @Override
  public boolean isSummary()
  {
    return false;
  }

  @Override
  public boolean canAnalyze(AnalysisContext context)
  {
    if (context.getThreadSelection().getGroup() != null) {
      DialogUtil.showMessage(getOwner(), "Please select all thread groups",
          "The inline execution site analysis can only be calculated for all threads.\n\n" +
          "Please select all thread groups and invoke the action again.", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    else if (context.getCallTreeOptions() != null && context.getCallTreeOptions().getOptions() != null &&
             context.getCallTreeOptions().getOptions().getFilters() != null && !context.getCallTreeOptions().getOptions().getFilters().isEmpty()) {
      DialogUtil.showMessage(getOwner(), "Please remove the call tree view filter",
          "The inline execution site analysis can not be calculated when a call tree view filter is set.\n\n" +
          "Please remove the call tree view filter and invoke the action again.", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    else if (!context.getViewFilters().isEmpty()) {
      DialogUtil.showMessage(getOwner(), "Please remove the view filter",
          "The inline execution site analysis can not be calculated when a view filter is set.\n\n" +
          "Please remove the view filter and invoke the action again.", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    else if (context.getScope() != ProfileScope.METHOD && context.getRemovedNodes() != null && !context.getRemovedNodes().isComplete()) {
      DialogUtil.showMessage(getOwner(), "Removed nodes with aggregation not supported",
          "The inline execution site analysis can not be calculated when nodes are removed from the tree  " +
          "with an aggregation level other than \"Methods\".\n\n" +
          "Please add all nodes again or switch to \"Methods\" and invoke the action again.", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    else if (context.getTreeRoot() != null && !context.getTreeRoot().isEmpty()) {
      DialogUtil.showMessage(getOwner(), "Please remove the call tree root",
          "The inline execution site analysis can not be calculated when a call tree root is set.\n\n" +
          "Please remove the call tree root and invoke the action again.", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return super.canAnalyze(context);
  }

  @Override
  public void updateState(boolean offline, boolean recording, boolean offlinePossible, boolean active)
  {
    // While active the action is always disabled; otherwise the superclass decides from the other
    // flags.
    if (active) {
      setEnabled(false);
    }
    else {
      super.updateState(offline, recording, offlinePossible, active);
    }
  }
}
