/*
 * Supplies help entries for call tree nodes and fixes the waiting and terminated messages shown by
 * the base descriptor. Each override fills a HelpBuilder with HelpText entries: time measures,
 * call node kinds and inherited values. addCallHelp adds three exceptional-method entries only at
 * METHOD scope. It then calls a subclass hook, adds request-tracking entries and the base entries,
 * and finishes with two scope-keyed entries at priority -10. collectNodes gathers keys from the
 * base, from the "inh." prefix and from the tree view.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.frontend.common.ui.help.HelpKey;
import com.zendeno.frontend.common.ui.help.Icons;
import com.zendeno.frontend.common.ui.help.MeasureIcons;
import com.zendeno.frontend.common.ui.help.builder.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.threadtree.CallTreeNodeDescriptor;
import com.zendeno.frontend.calltree.tracking.ThreadTreeView;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public class CallTreeHelp
        extends CallTreeNodeDescriptor
{
  /**
   * The same self time wording is written inline in addTimeHelp and addInheritedHelp, so any
   * change to the text must be made in all three places.
   */
  private static final String SELF_TIME_HELP = "The self time measurement is the time that is taken by the node <b>excluding the time spent in nested nodes</b>. As with the \"Total time\" measurement, only the time in the <b>selected thread status</b> is measured.<p>For unprofiled classes, the self time includes calls into other unprofiled classes.";

  public CallTreeHelp(ThreadTreeView view)
  {
    super(view);
  }

  @Override
  protected String getWaitingMessage()
  {
    return "Expecting call tree information";
  }

  @Override
  protected String getTerminatedMessage()
  {
    return "Further call tree information is unavailable because the profiled JVM has terminated";
  }

  @Override
  protected boolean isAvailable()
  {
    // Call tree help is reported available unconditionally.
    return true;
  }

  @Override
  public void addTimeHelp(HelpBuilder builder)
  {
    // threadStatusHint is inherited from the base descriptor and is appended after the total time
    // text.
    builder.add(HelpText.create(MeasureIcons.TOTAL_TIME, "Total time in nested nodes", "The time spent in the node <b>for the selected thread status</b> and <b>including nested nodes</b>. If no self time bar is visible, then most of the time is spent in the nested nodes.<p>" + this.threadStatusHint));
    builder.add(HelpText.create(MeasureIcons.SELF_TIME, "Self time", "The self time measurement is the time that is taken by the node <b>excluding the time spent in nested nodes</b>. As with the \"Total time\" measurement, only the time in the <b>selected thread status</b> is measured.<p>For unprofiled classes, the self time includes calls into other unprofiled classes."));
  }


  @Override
  public void addCallHelp(HelpBuilder builder)
  {
    ProfileScope scope = getTreeView().getProfileScope();
    // The three exceptional-method entries apply only at METHOD scope. For any other scope they
    // are skipped.
    if (scope == ProfileScope.METHOD) {
      builder.add(HelpText.create(new HelpKey(Icons.EXCEPTIONAL_RUN), "Exceptional method run", "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog, the <b>slowest wall time invocations are recorded separately</b>. The maximum number of separately recorded calls and the used thread status for measuring times can be configured in the profiling settings.<p>All other calls are contained in the node for " + EditorUiUtils.iconHtml(Icons.EXCEPTIONAL_MERGED) +
              "<b>merged</b> non-exceptional method runs."));


      builder.add(HelpText.create(new HelpKey(Icons.EXCEPTIONAL_MERGED), "Merged non-exceptional method runs", "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog, this node contains <b>all non-exceptional method runs</b> that are not part of the capped number of slowest wall time invocations.<p>A previously separate recording can be added to the merged node later on, if it is no longer part of the capped number of slowest invocations."));



      builder.add(HelpText.create(new HelpKey(Icons.EXCEPTIONAL_CURRENT), "Current exceptional method run", "For methods that are configured as exceptional methods in the \"Filters\" section of the session settings dialog, this node contains a call that is currently in progress.<p>At this point it has <b>not been decided yet</b> whether it will be added to the " +
              EditorUiUtils.iconHtml(Icons.EXCEPTIONAL_MERGED) + "<b>merged</b> node, or if it will be retained as a " + EditorUiUtils.iconHtml(Icons.EXCEPTIONAL_RUN) + "<b>separate</b> exceptional run."));
    }

    // Runs between the exceptional-method entries and the request-tracking entries, so subclass
    // entries land in that position.
    addCustomHelp(builder);

    builder.add(HelpText.create(new HelpKey(Icons.REQUEST_EXECUTION_SITE), "Execution site in request tracking", "Request tracking has intercepted a call from one JVM to another. The <b>call tree is split</b> for each distinct call site/execution site pair, so you can analyze the invocation in isolation.<p>Clicking on the hyperlink will take you to the " +
            EditorUiUtils.iconHtml(Icons.REQUEST_CALL_SITE) + " call site. The ZendeNo window with the other JVM will be activated."));


    builder.add(HelpText.create(new HelpKey(Icons.REQUEST_EXECUTION_AND_CALL_SITE), "Execution site and call site in request tracking", "This node is both a " + EditorUiUtils.iconHtml(Icons.REQUEST_CALL_SITE) + " call site as well as an " + EditorUiUtils.iconHtml(Icons.REQUEST_EXECUTION_SITE) + " execution site. It is invoked from another JVM and then starts a request on a different JVM."));

    // Base-class call entries come after the request-tracking entries and before the two
    // scope-keyed entries.
    super.addCallHelp(builder);

    // The key pairs the current scope with the entry kind, so this entry follows whichever scope
    // the tree view reports. Its priority is set to -10, like the error entry below.
    builder.add(HelpText.create(new HelpKey(scope, HelpKey.Kind.DIRECT_CALLS), "Direct calls to methods of unprofiled classes", "When sampling is used as the method call recording method, all calls that do not traverse at least one profiled method are summed in this node. The total time is shown, but the node does not participate in any percentage calculations and is always shown as the last node in the tree.<p>For instrumentation, this information is not available.")
            .setPriority(-10));

    builder.add(HelpText.create(new HelpKey(scope, HelpKey.Kind.ERROR), "Unrecorded invocations", "Nodes with this icon indicate that method call recording was not performed.<p>For async sampling, recording errors occur frequently and the different types of errors are listed in separate nodes below a \"Sampling misses\" container node at the top level.")
      .setPriority(-10));
  }

  /**
   * Empty by default. Override it to add extra call help.
   */
  protected void addCustomHelp(HelpBuilder builder) {}

  @Override
  public void addInheritedHelp(HelpBuilder builder)
  {
    super.addInheritedHelp(builder);

    // Keyed by the string "inh.", the same value as InheritedTreeNode.INHERITED_MARKER and the
    // prefix passed to collectPrefixed in collectNodes.
    builder.add(HelpText.create("inh.", "Self time", "The self time measurement is the time that is taken by the node <b>excluding the time spent in nested nodes</b>. As with the \"Total time\" measurement, only the time in the <b>selected thread status</b> is measured.<p>For unprofiled classes, the self time includes calls into other unprofiled classes."));
  }

  @Override
  public void collectNodes(DefaultMutableTreeNode n, Set<Object> helpKeys)
  {
    super.collectNodes(n, helpKeys);

    // Uses the same "inh." string as the key in addInheritedHelp.
    collectPrefixed("inh.", helpKeys);

    // The tree view adds its own keys for node n last.
    getTreeView().collectNodes(n, helpKeys);
  }
}
