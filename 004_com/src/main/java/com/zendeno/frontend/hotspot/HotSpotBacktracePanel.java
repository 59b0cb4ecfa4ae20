/*
 * Supplies cell rendering and legend entries for the hot spot backtrace tree on top of the thread
 * tree legend base, whose calls reach these overrides for messages, the bar model and the legend.
 * Size bars use a row model with identity mapping. The legend explains that top-level nodes show
 * hot spot self time and nested nodes show their contribution along a backtrace. The hot spot node
 * wording follows the view's aggregation level, and the hot spot entries come before the inherited
 * node entries.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.UnprofiledClassesHandling;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeBarModel;
import com.zendeno.frontend.display.base.tree.legend.ModelList;
import com.zendeno.frontend.display.base.tree.legend.TreeHelper;
import com.zendeno.frontend.display.base.tree.IconItem;
import com.zendeno.frontend.tree.legend.IconProvider;
import com.zendeno.frontend.tree.legend.IconizedNodeBase;
import com.zendeno.frontend.views.cpu.cells.ThreadIcons;
import com.zendeno.frontend.threadtree.ThreadTreeLegendBase;

public class HotSpotBacktracePanel extends ThreadTreeLegendBase {

  public HotSpotBacktracePanel(CallTreeView owner) {
    super(owner);
  }

  @Override
  protected String getLoadingMessage() {
    return "Calculating backtraces";
  }

  @Override
  protected String getUnavailableMessage() {
    // Names the terminated profiled JVM as the reason why backtraces can no longer be computed.
    return "Hotspot backtraces are unavailable because the profiled JVM has terminated";
  }

  @Override
  protected boolean isRefreshable() {
    // Fixed at false, so the base treats this panel as not refreshable.
    return false;
  }

  @Override
  protected ThreadTreeBarModel createBarModel(CallTreeView owner) {
    // Bars use the identity row mapping, so bar row n reads model row n.
    return new HotSpotIdentityModel(owner);
  }

  @Override
  protected String getSelectionText() {
    // Prepends the same prefix that TimesView nodes report as their record stats, so the selection
    // text and the node stats read alike.
    return TimesView.invocationPrefix + super.getSelectionText();
  }

  @Override
  public void addSizeLegend(ModelList elements) {
    // The self time help text is a message pattern formatted with
    // UnprofiledClassesHandling.ADD_TO_CALLING_CLASS, so {0} names the option that makes direct
    // calls into unprofiled classes count as self time of the caller.
    elements.add(TreeHelper.createLegendItem(ThreadIcons.SELF_TIME,
                                             FrontendMessages.getMessage("legend.hot.spot.self.time"),
                                             FrontendMessages.buildHtml("legend.hot.spot.self.time",
                                                                        "The time that was spent in the hot spot for " +
                                                                        "the selected thread status. " +
                                                                        "\"Self time\" means that calls to " +
                                                                        "profiled classes are always excluded in the " +
                                                                        "time measurement. This type " +
                                                                        "of size bar only occurs <b>for top-level " +
                                                                        "nodes</b>.<p>Hot spots can be from " +
                                                                        "unprofiled classes if they were directly called " +
                                                                        "by profiled classes. If \"{0}\" is selected " +
                                                                        "above the hot spot table, only profiled classes " +
                                                                        "are shown as hot spots and " +
                                                                        "direct calls into unprofiled classes are also " +
                                                                        "counted as self time.</p>").format(UnprofiledClassesHandling.ADD_TO_CALLING_CLASS) + legend));

    // The contribution entry takes no arguments, so its text is read with getText rather than
    // formatted like the self time entry above.
    elements.add(TreeHelper.createLegendItem(IconizedNodeBase.CONTRIBUTION,
                                             FrontendMessages.getMessage("legend.contribution.to.hotspot"),
                                             FrontendMessages.getText("legend.contribution.to.cpu.hotspot",
                                                                      "The time that was contributed to the top-level hot spot " +
                                                                      "by the call stack that starts at the current node and " +
                                                                      "extends to the hot spot. This type of size bar only occurs " +
                                                                      "<b>for nested nodes</b> and not for top-level nodes." +
                                                                      "<p>In the view settings you can configure whether the " +
                                                                      "length of the bar shows a percentage with respect to the total time " +
                                                                      "of all hot spots, or a relative contribution to the current hot spot.</p>" +
                                                                      "<p>As with the \"Hot spot self time\" measurement, only " +
                                                                      "the time in the <b>selected thread status</b> is measured.</p>")));
  }

  @Override
  public void addNodeLegend(ModelList elements) {
    // The aggregation level picks the noun in the hot spot node text: the choice pattern maps
    // index 0 to method, 1 to class, 2 to package and 3 to component, so a class-level view
    // formats index 1 and reads class.
    AggregationLevel aggregation = getView().getAggregationLevel();
    // The view's legend suffix is appended after the formatted text and the entry gets order -10;
    // the cast requires the owning view to be a HotSpotViewBase.
    elements.add(TreeHelper.createLegendItem(HotSpotTreeCellRenderer.HOTSPOT_ICON,
                                             FrontendMessages.getMessage("legend.hotspot.node"),
                                             FrontendMessages.buildHtml("legend.cpu.hotspot.node",
                                              "Node at the top-level of the tree. All invocations to " +
                                              "this {0,choice,0#method|1#class|2#package|3#component} have been " +
                                              "summed here.<p>Expanding the node shows you the <b>backtraces</b> that " +
                                              "lead to the hot spot view. The call direction is inverted with " +
                                              "respect to the call tree view, i.e. calls originate from the leaf nodes " +
                                              "and progress towards the top.</p>").format(aggregation.index()) +
                                             ((HotSpotViewBase) getView()).getLegendSuffix()).setOrder(-10));

    // The entry is added every time, even though such nodes appear only with request tracking.
    elements.add(TreeHelper.createLegendItem(new IconItem(IconProvider.EXECUTION_SITE),
                                             FrontendMessages.getMessage("legend.execution.site"),
                                             FrontendMessages.getText("legend.execution.site.hotspot",
                                                                         "Here, request tracking has intercepted a call from one JVM to another. " +
                                                                         "This information will help you to follow the backtrace across VM boundaries. " +
                                                                         "Execution site nodes can only be shown when request tracking is enabled.")));

    // The inherited node entries are added after the hot spot entries.
    super.addNodeLegend(elements);
  }
}
