/*
 * Renders call tree cells and remembers, for the cell it last rendered, which horizontal pixel
 * ranges should show tooltip text. Each call to getTreeCellRendererComponent clears that per-cell
 * state, configures this label, and returns it or a ContentPanel that wraps it with a help icon on
 * the right. Terminal nodes show a loading or missing placeholder depending on whether the session
 * is attached; other call nodes and payload nodes may register HitRegions with explanatory text.
 * getTooltipAt re-renders the hovered path and then asks the returned component for the text under
 * the mouse, so tooltips depend on the state that rendering just left behind. The class also adds
 * call tree and hot spot entries to the legend, and subclasses supply the placeholder texts and
 * may replace the label text and the icon renderer.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TextSupport;
import com.welneria.framework.gui.TreeTooltipProvider;
import com.welneria.framework.gui.hyperlink.StyledLabelProvider;
import com.welneria.framework.image.ExportUtils;
import com.jidesoft.swing.StyledLabel;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.MergedCallTreeNode;
import com.zendeno.core.tree.NodeMetrics;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree.legend.AbstractLegendRenderer;
import com.zendeno.frontend.calltree.legend.CostItem;
import com.zendeno.frontend.tree.render.calltree.HitTextProvider;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.calltree.legend.TypedIconNode;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.settings.Probe2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

abstract public class CallTreeRenderer extends AbstractLegendRenderer implements TreeTooltipProvider, HitTextProvider
{
  /**
   * Shared with SessionPanel so that terminal cells and their legend entries show the same icons.
   */
  protected static final javax.swing.Icon expectingViewIcon = SessionPanel.expectingViewIcon;
  protected static final javax.swing.Icon detachedIcon = SessionPanel.detachedIcon;

  /**
   * Source of the aggregation level, session state, tree, probes and view flags that rendering and
   * legend building consult.
   */
  private CallTreeContext context;
  /**
   * A single instance is reused as the icon of every call node cell; setNode repoints it before
   * each use, and it also reports where the hot icon is drawn.
   */
  private ThreadTreeNodeAdapter iconRenderer;
  /**
   * Reused for every payload cell; getNodeIcon resets its node and render state on each call.
   */
  private PayloadIcon payloadIcon;

  /**
   * Used only for cells whose node has extra info; it then holds this label in the center and
   * hintLabel on the east.
   */
  private ContentPanel container;
  private HintLabel hintLabel;
  // x ranges within the cell that show a tooltip text
  private List<HitRegion> hitRegions = new ArrayList<HitRegion>();


  /**
   * createIconRenderer is called from this constructor, so an override in a subclass runs before
   * that subclass's own field initializers.
   */
  public CallTreeRenderer(CallTreeContext context)
  {
    this.context = context;
    iconRenderer = createIconRenderer(context);
    payloadIcon = new PayloadIcon(context);
    container = new ContentPanel();
    container.setOpaque(false);
    hintLabel = new HintLabel();
  }

  protected ThreadTreeNodeAdapter createIconRenderer(CallTreeContext context)
  {
    return new ThreadTreeNodeAdapter(context);
  }


  /**
   * Placeholder text for a terminal node while the session is attached, shown next to
   * expectingViewIcon.
   */
  protected abstract String getLoadingText();

  /**
   * Placeholder text for a terminal node once the session is no longer attached, shown next to
   * detachedIcon.
   */
  protected abstract String getMissingText();


  @Override
  protected AggregationLevel getAggregationLevel()
  {
    return context.getAggregationLevel();
  }


  @Override
  protected boolean isBridgeNodeEnabled()
  {
    return false;
  }


  /**
   * One renderer serves every row, so all state left by the previous cell is reset first;
   * hitRegions then stays valid until the next cell is rendered.
   */
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
                                                boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    // Without this, regions from the previously rendered row would answer tooltips for this one.
    hitRegions.clear();
    // Empties the wrapper so the later adds rebuild it with exactly this label and the hint label.
    if (container.getComponentCount() > 0)
      container.removeAll();
    // The base class sets the default look first; the branches below then override the icon and
    // text.
    super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);
    if (value instanceof CallTreeNode)
    {
      CallTreeNode ctn = (CallTreeNode)value;
      // A terminal node stands for data that is not present, so the cell shows only a placeholder
      // icon and text and gets no hit regions.
      if (CallTreeNode2.isTerminalNode(ctn.getTree()))
      {
        javax.swing.Icon icon;
        String text;
        if (((FrontendContext)context.getFrontendContext()).getSessionState().isAttached())
        {
          icon = expectingViewIcon;
          text = getLoadingText();
        }
        else
        {
          icon = detachedIcon;
          text = getMissingText();
        }
        setIcon(icon);
        setText(text);
      }
      else
      {
        // Points the shared icon renderer at this node before installing it as the icon, because
        // the icon is drawn later from that node.
        iconRenderer.setNode(ctn);
        setIcon(iconRenderer);
        StyledLabelUtil.setStyledText(this, valueToString(value), ctn);
        // Hook for subclasses, called after the icon and styled text are set.
        prepareNode(ctn);
        String extraInfo = ctn.getExtraInfo();
        // Cells with extra info return the wrapper at once, so no description or hot-node regions
        // are recorded; their tooltip comes from ContentPanel.getHitText instead.
        if (extraInfo != null)
        {
          hintLabel.setHint(extraInfo);
          container.add(this, BorderLayout.CENTER);
          container.add(hintLabel, BorderLayout.EAST);
          return container;
        }
        String description = describeNode(ctn);
        if (description != null)
        {
          // Icons occupy 16-pixel slots, and special nodes get one extra slot ahead of the
          // described icon: a special node gets the range 32 to 48, any other node 16 to 32.
          int start = (ctn.isSpecial() ? 2 : 1) * 16;
          hitRegions.add(new HitRegion(start, start + 16, description));
        }
        if (ctn.isRunMethodHot())
        {
          String longMessage = SwingUtils.htmlDivWithWidth(400, CommonMessages.getHtml(
            "unprofiled.thread.entry.node.explanation",
            "This unprofiled thread entry node has a <b>significant self-time</b> that is due to your call tree filter " +
              "settings.<br/><br/>Other unprofiled classes are called before any profiled classes are encountered in the " +
              "call tree. The combined self-time of all those unprofiled classes is attributed to this top-level node."));
          // The region covers the hot icon, starting at its x offset with width getValue(); for
          // example, an offset of 40 and a value of 12 give the range 40 to 52.
          int start = iconRenderer.getHotIconX();
          hitRegions.add(new HitRegion(start, start + iconRenderer.getValue(), longMessage));
        }
      }
    }
    else if (value instanceof PayloadTreeNode)
    {
      // Payload nodes get a single hint over the second icon slot, 16 to 32, and only when
      // deferredProbeText finds text.
      String hint = deferredProbeText((PayloadTreeNode)value);
      if (hint != null)
      {
        int start = 16;
        hitRegions.add(new HitRegion(start, start + 16, hint));
      }
    }
    return this;
  }


  /**
   * Reuses the single payloadIcon; the cast means every CostItem passed here must be a
   * PayloadTreeNode.
   */
  @Override
  protected Icon getNodeIcon(CostItem node)
  {
    payloadIcon.setRenderState(getContext().getRenderState(node));
    payloadIcon.setNode((PayloadTreeNode)node);
    return payloadIcon;
  }


  /**
   * Chooses the tooltip for the node's icon slot, or null when there is none. For merged nodes a
   * recursion count above zero takes precedence over the stack count, which is reported only when
   * above one; a node with 0 recursions and 3 stacks gives the merged-stacks text with 3. A
   * NodeMetrics root with children reports its hit count and child count as HTML, worded by
   * aggregation level; a childless root gets a fixed message.
   */
  private String describeNode(CallTreeNode ctn)
  {
    CallTreeNode2 node = ctn.getTree();
    if (node instanceof MergedCallTreeNode)
    {
      MergedCallTreeNode cull = (MergedCallTreeNode)node;
      int numberOfRecursions = cull.getRecursionCount();
      if (numberOfRecursions > 0)
      {
        return CommonMessages.getString("0.recursive.calls.stitched.back.description",
                                        numberOfRecursions);
      }
      int numberOfStacks = cull.getStackCount();
      if (numberOfStacks > 1)
        return CommonMessages.getString("0.stacks.merged.description", numberOfStacks);
    }
    else if (node instanceof NodeMetrics)
    {
      NodeMetrics nm = (NodeMetrics)node;
      if (nm.isRoot())
      {
        int numberOfUsedMethods = nm.getChildCount();
        if (numberOfUsedMethods > 0)
        {
          if (context.getAggregationLevel() == AggregationLevel.METHOD)
            return SwingUtils.htmlDivWithWidth(400, CommonMessages.buildHtml("method.suspended.invocations.description", node.getHitCount(),
                                                                             numberOfUsedMethods));
          else
            return SwingUtils.htmlDivWithWidth(400, CommonMessages.buildHtml("aggregated.methods.suspended.invocations.description", node.getHitCount(),
                                                                             numberOfUsedMethods));
        }
        else
        {
          if (context.getAggregationLevel() == AggregationLevel.METHOD)
          {
            FrontendContext frontendContext = (FrontendContext)context.getFrontendContext();
            // Instrumentation recording selects the "entered more often" wording; every other
            // recording type gets the plain suspended text.
            if (frontendContext.getCallRequest().getRecordingType() == MethodCallRecordingType.INSTRUMENTATION)
              return CommonMessages.getString("method.suspended.entered.more.often.description");
            else
              return CommonMessages.getString("method.suspended.description");
          }
          else
          {
            return CommonMessages.getString("aggregated.methods.suspended.entered.more.often.description");
          }
        }
      }
    }

    return null;
  }


  /**
   * Returns text only for deferred payload types whose probe the context can resolve; otherwise
   * null, and no region is added.
   */
  private String deferredProbeText(PayloadTreeNode node)
  {
    if (node.getPayloadType().isDeferred())
    {
      Probe2 probe = context.getProbe(node);
      if (probe != null)
        return context.getDeferredProbeText(probe);
    }
    return null;
  }


  /**
   * Default label text; subclasses may override it. A null value would throw here.
   */
  protected String valueToString(Object value)
  {
    return value.toString();
  }


  /**
   * Position of the item's label inside the filter string; indexOf gives -1 when it is absent,
   * which is clamped to 0.
   */
  @Override
  protected int getMatchStart(TreeNode node, String filter)
  {
    ThreadTreeItem item = (ThreadTreeItem)node;
    return Math.max(0, filter.indexOf(item.getLabel()));
  }


  protected void prepareNode(CallTreeNode node)
  {
  }


  protected CallTreeContext getContext()
  {
    return context;
  }


  /**
   * Re-renders the hovered path as row 0, unselected and collapsed, which rebuilds hitRegions or
   * the wrapper for that node, and then asks the returned component for the text at the mouse
   * position. This replaces the renderer state left by the last painted row.
   */
  @Override
  public String getTooltipAt(TreePath path, Rectangle cellBounds,  java.awt.event.MouseEvent e)
  {
    JTree tree = context.getTree();
    Component comp = getTreeCellRendererComponent(tree, path.getLastPathComponent(), false, false, false, 0, false);
    if (comp instanceof HitTextProvider)
    {
      HitTextProvider ttcomp = (HitTextProvider)comp;
      return ttcomp.getHitText(e, cellBounds);
    }
    return null;
  }


  /**
   * After the base entries, the waiting and missing data entries are always added; recursion
   * entries appear only when the context shows recursions, and async entries only when it shows
   * async executions. Each {n,comment:icon} placeholder is filled by format with inline icon HTML.
   */
  @Override
  public void addLegendEntries(LegendSection legendBuilder)
  {
    super.addLegendEntries(legendBuilder);
    legendBuilder.addEntry(LegendEntry.ofIcon(expectingViewIcon, CommonMessages.getString("legend.waiting.for.data"),
                                  CommonMessages.getHtml("legend.waiting.for.data",
                                                           "The entire tree data is stored in the profiling agent in the profiled JVM. " +
                                                             "If you see this icon, the ZendeNo GUI has requested data from the profiling agent, " +
                                                             "but has <b>not yet received it</b>. " +
                                                             "<p>If you see this icon for a long time, something may have gone wrong.</p>")));
    legendBuilder.addEntry(LegendEntry.ofIcon(detachedIcon, CommonMessages.getString("legend.missing.data"),
                                  CommonMessages.getHtml("legend.missing.data",
                                                           "The entire tree data is stored in the profiling agent in the profiled JVM. " +
                                                             "The ZendeNo GUI caches a few levels as well as levels that you have already accessed. " +
                                                             "If you see this icon, the profiled JVM has been <b>detached or terminated</b> " +
                                                             "and the requested data is no longer available." +
                                                             "<p>To avoid the JVM from terminating, change the \"JVM exit action\" " +
                                                             "setting in the session startup dialog.</p>")));

    if (getContext().showsRecursions())
    {
      legendBuilder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.incomingEquivalentAncestorIcon),
                                    CommonMessages.getString("legend.recursive.call"),
                                    CommonMessages.buildHtml("legend.recursive.call",
                                                             "This icon indicates that any further calls are are merged higher up in " +
                                                               "the call stack and not shown separately below this node." +
                                                               "<p>When recursions are collapsed and a recursive call is made, the " +
                                                               "subsequent call tree is <b>stitched back at an equivalent ancestor " +
                                                               "node</b> that is marked with a {0,comment:icon} recursion entry point icon.</p>")
                                      .format(SwingLafUtils.iconHtml(NodeIcons.recursionIcon))));
      legendBuilder.addEntry(LegendEntry.ofIcon(NodeIcons.recursionIcon,
                                    CommonMessages.getString("legend.recursion.entry.point"),
                                    CommonMessages.buildHtml("legend.recursion.entry.point",
                                                             "This icon indicates the target of a recursive call>. The invocation count " +
                                                               "will include calls from recursive calls further down in the call tree. " +
                                                               "You can hover the mouse over the icon to see the number of recursions." +
                                                               "<p>All recursive calls are <b>stitched back</b> to this node so that the same " +
                                                               "method will not occur again in the descendant call tree. " +
                                                               "Descendant call stacks that have been merged from different recursive " +
                                                               "calls are marked with {0,comment:icon} special icons down to the " +
                                                               "{1,comment:icon} recursive calls whose call tree is removed.</p>")
                                      .format(SwingLafUtils.iconHtml(NodeIcons.mergedStacksIcon),
                                         SwingLafUtils.iconHtml(NodeIcons.incomingEquivalentAncestorIcon))));
      legendBuilder.addEntry(LegendEntry.ofIcon(NodeIcons.mergedStacksIcon,
                                    CommonMessages.getString("legend.merged.recursive.call.stacks"),
                                    CommonMessages.buildHtml("legend.merged.recursive.call.stacks",
                                                             "When recursions are merged at their topmost " +
                                                               "{0,comment:icon} recursion entry point, the descendant call tree " +
                                                               "includes calls from different call stack depths down to the " +
                                                               "{1,comment:icon} recursive calls." +
                                                               "<p>You can hover the mouse over the icon to see how many merged recursions " +
                                                               "contribute to this node.</p>")
                                      .format(SwingLafUtils.iconHtml(NodeIcons.recursionIcon),
                                         SwingLafUtils.iconHtml(NodeIcons.incomingEquivalentAncestorIcon))));
    }

    if (getContext().showsAsyncExecutions())
    {
      legendBuilder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.threadIcon),
                                    CommonMessages.getString("legend.inlined.async.execution"),
                                    CommonMessages.getHtml("legend.inlined.async.execution",
                                                           "Async executions that are <b>performed on other threads</b> are inlined " +
                                                             "below this node. Unless an option is explicitly chosen, the time of the " +
                                                             "inlined call tree is not added to the parent nodes." +
                                                             "<p>Async executions may already have been inline in the original call tree, " +
                                                             "because the call stack is the same across multiple threads (such as " +
                                                             "for Kotlin coroutine sequence generators) or the async mechanism has " +
                                                             "deferred dispatching to other threads (such as for Kotlin coroutines launched " +
                                                             "with <tt>launch(Unconfined)</tt>). The part of the execution that was already " +
                                                             "inline is then noted separately.</p>")));
      legendBuilder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.clockIcon),
                                    CommonMessages.getString("legend.suspended.time"),
                                    CommonMessages.getHtml("legend.suspended.time",
                                                           "Some async executions, such as Kotlin coroutines, may be suspended during " +
                                                             "their execution. This time will not show up in other thread states but is " +
                                                             "part of the specific async execution mechanism. The total time until the async " +
                                                             "call is complete must take this time into account.<p>You can choose whether to " +
                                                             "display suspended times or not, depending on whether you are interested " +
                                                             "in the CPU time or in the wall clock time of async executions.</p>")));
      legendBuilder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.suspendIcon),
                                    CommonMessages.getString("legend.suspending.method"),
                                    CommonMessages.buildHtml("legend.suspending.method",
                                                             "Some async executions, such as Kotlin coroutines, can allow execution to " +
                                                               "be suspended. After the suspension, execution may continue on a different " +
                                                               "thread. If such suspensions occur, nodes of this type are created. The " +
                                                               "{0,comment:icon} suspended time nodes will show the total time for these suspensions." +
                                                               "<p>The tool tip on this icon will show the number of actual calls versus the semantic " +
                                                               "invocations of the method.</p>")
                                      .format(SwingLafUtils.iconHtml(NodeIcons.clockIcon))));

    }
  }


  /**
   * Adds at most one extra icon per call node, and the recursion icon wins over the merged stacks
   * icon when a node has both.
   */
  @Override
  public void collectSelection(DefaultMutableTreeNode node, Set<Object> values)
  {
    super.collectSelection(node, values);
    if (node instanceof CallTreeNode)
    {
      CallTreeNode ctn = (CallTreeNode)node;
      if (ctn.hasRecursions())
        values.add(NodeIcons.recursionIcon);
      else if (ctn.hasMergedStacks())
        values.add(NodeIcons.mergedStacksIcon);
    }
  }



  /**
   * The standard view keeps the base text; other views describe grouping by probe type, with {0}
   * filled from Probe2.JDBC.
   */
  @Override
  protected String getPayloadContainerText()
  {
    if (context.isStandardView())
      return super.getPayloadContainerText();

    return CommonMessages.buildHtml("legend.probe.view.payload.container",
                                    "If there are nested operations of other recorded probes, they " +
                                      "are displayed as children of the displayed payloads, <b>grouped by " +
                                      "their probe type.</b>" +
                                      "<p>For example, the JPA probe shows the executed JDBC " +
                                      "statements in a \"{0}\" node.</p>")
      .format(Probe2.JDBC);
  }

  /**
   * Same split as getPayloadContainerText: the base text in the standard view, otherwise a probe
   * view explanation naming Probe2.JDBC.
   */
  @Override
  protected String getPayloadText()
  {
    if (context.isStandardView())
      return super.getPayloadText();

    return CommonMessages.buildHtml("legend.probe.view.payload",
                                    "A probe payload represents <b>high-level data</b> captured by a probe." +
                                      "<p>For example, the {0} probe records the SQL statements of JDBC operations. " +
                                      "Payload nodes are shown directly below the last method node. Due to the " +
                                      "configured call tree recording filters, this may not be the actual " +
                                      "method that causes the probe operation.</p>")
      .format(Probe2.JDBC);
  }


  /**
   * Adds nothing outside the hot spot view; levels 1 and 2 mark the top-level hot spots and the
   * nested backtraces.
   */
  @Override
  public void addHotSpotLegend(LegendSection builder)
  {
    if (!context.isHotSpotView())
      return;

    builder.addEntry(LegendEntry.ofIcon("Top", CommonMessages.getString("legend.hot.spot"),
                            CommonMessages.getHtml("legend.hot.spot",
                                                         "Hot spots are only present the top-level. The <b>table columns</b> only " +
                                                         "apply to hot spots." +
                                                         "<p>When you expand a hot spot, you open a tree of cumulated backtraces that is " +
                                                         "not part of the table structure.</p>"))
      .withLevel(1));

    builder.addEntry(LegendEntry.ofIcon("Nested", CommonMessages.getString("legend.backtrace.from.hot.spot"),
                            CommonMessages.getHtml("legend.backtrace.from.hot.spot",
                                                         "Hot spots at the top level can be expanded to show their <b>cumulated " +
                                                         "backtraces</b>." +
                                                         "<p>Each backtrace node shows the contribution of the current call stack to the hot spot. " +
                                                         "All measurements do not refer to the node itself, but show the contribution to the " +
                                                         "corresponding measurements on the hot spot node.</p>"))
      .withLevel(2));
  }



  // returns the text of the hit region under the mouse, if any

  @Override
  public String getHitText(java.awt.event.MouseEvent mouseEvent, Rectangle cellBounds)
  {
    // Converts the event's x to a cell-relative offset. Ranges include their start and exclude
    // their end, and the first match in insertion order wins; a cell at x 100 with the mouse at
    // 120 gives 20, which falls in the 16 to 32 slot.
    int mouseX = mouseEvent.getX() - cellBounds.x;
    for (HitRegion region : hitRegions)
      if (mouseX >= region.getStart() && mouseX < region.getEnd())
        return region.getText();
    return null;
  }


  /**
   * A half-open x range, relative to the cell's left edge, together with the tooltip text it
   * shows.
   */
  private static class HitRegion
  {
    private int start;
    private int end;
    private String text;

    public HitRegion(int start, int end, String text)
    {
      this.start = start;
      this.end = end;
      this.text = text;
    }

    public int getStart()
    {
      return start;
    }

    public int getEnd()
    {
      return end;
    }

    public String getText()
    {
      return text;
    }
  }


  /**
   * Help icon shown to the right of a cell; it carries the node's extra info text, which
   * ContentPanel returns as the tooltip.
   */
  public static class HintLabel extends JLabel
  {
    private String hint;

    public HintLabel()
    {
      super(CommonIcons.helpSmallIcon);
      // Tags the label with ExportUtils.MARKER_PROPERTY.
      putClientProperty(ExportUtils.MARKER_PROPERTY, Boolean.TRUE);
    }

    public String getHint()
    {
      return hint;
    }

    public void setHint(String hint)
    {
      this.hint = hint;
    }
  }


  /**
   * Wrapper returned for extra-info cells; as an inner class it reads the renderer's text and its
   * hint label.
   */
  public class ContentPanel extends JPanel implements TextSupport.TextSource, StyledLabelProvider, HitTextProvider
  {
    public ContentPanel()
    {
      super(new BorderLayout());
    }

    @Override
    public String getText()
    {
      // Delegates to the renderer's label so text consumers see the same text as for an unwrapped
      // cell.
      return CallTreeRenderer.this.getText();
    }

    @Override
    public StyledLabel getLabel()
    {
      // Returns the first StyledLabel child in add order, or null if there is none.
      int n = getComponentCount();
      for (int i = 0; i < n; i++)
      {
        Component comp = getComponent(i);
        if (comp instanceof StyledLabel)
          return (StyledLabel)comp;
      }
      return null;
    }

    @Override
    public String getHitText(java.awt.event.MouseEvent mouseEvent, Rectangle cellBounds)
    {
      // Any point right of the label's preferred width counts as over the help icon: with a
      // preferred width of 200, an offset of 210 returns the hint, while 200 or less returns null.
      int mouseX = mouseEvent.getX() - cellBounds.x;
      int preferredWidth = CallTreeRenderer.this.getPreferredSize().width;
      if (mouseX > preferredWidth)
        return hintLabel.getHint();
      return null;
    }
  }
}
