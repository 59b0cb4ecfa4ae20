/*
 * Renders the nodes of a thread call tree view and provides tooltips for parts of each row. For
 * each cell, getTreeCellRendererComponent resets the per-cell state and lets the base renderer
 * fill the label. It then shows either a waiting or missing placeholder, or the node icon and
 * styled text together with x ranges that carry tooltip texts. A node with info text is returned
 * inside a panel that has an info label on its right. getTooltipAt renders the row again so that
 * these ranges and the panel match the row under the mouse. Subclasses provide the placeholder
 * texts and may change the label text and node preparation.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.SearchSupport;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledText;
import com.zendeno.frontend.tree.TreeIcons;
import com.welneria.framework.swing.ClientProperties;
import com.jidesoft.swing.StyledLabel;
import com.zendeno.config.Probe;
import com.zendeno.core.calltree.NodeStats;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.request.ProfileScope;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.calltree.node.CountedNode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.common.ui.tree.DecoratedIcon;
import com.zendeno.frontend.common.ui.tree.Icons;
import com.zendeno.frontend.common.ui.tree.TooltipSource;
import com.zendeno.frontend.common.ui.tree.TreeElement;
import com.zendeno.frontend.common.ui.tree.TreeNodeRenderer;
import com.zendeno.frontend.common.ui.tree.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;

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

/**
 * Base renderer for call tree views.
 */
public abstract class CallTreeRenderer extends TreeNodeRenderer implements TooltipSource {

  /**
   * These icons are reused in addHelp, so the help legend shows the same icons the placeholders
   * use.
   */
  protected static final Icon waitingIcon = SessionPanel.expectingViewIcon;
  protected static final Icon missingIcon = SessionPanel.detachedIcon;

  /**
   * View being drawn; supplies the profile scope, session state, payloads, probes and the
   * view-type checks used by the help methods.
   */
  private ThreadTreeView owner;
  /**
   * A single icon instance is shared by all rows; setNode points it at the row being painted
   * before it becomes this label's icon.
   */
  private ThreadNodeIcon iconRenderer;
  /**
   * Also shared by all rows; getPathIcon reuses it for payload path elements.
   */
  private PayloadIcon treeIcon;
  /**
   * Returned instead of this renderer when a node has info text; it holds this renderer in the
   * centre and tooltipLabel on the right.
   */
  private TooltipPanel contentPanel;
  private TooltipLabel tooltipLabel;
  /**
   * Horizontal ranges, measured from the left edge of the cell, each with its tooltip text. They
   * are rebuilt for every rendered cell, so they only ever describe the most recently rendered
   * row.
   */
  private List<TooltipRegion> tooltipRegions = new ArrayList<>();

  public CallTreeRenderer(ThreadTreeView owner) {
    this.owner = owner;
    // createIconRenderer can be overridden and runs inside this constructor, so an override must
    // not rely on fields of its own subclass, which are not yet initialized at that point.
    iconRenderer = createIconRenderer(owner);
    treeIcon = new PayloadIcon(owner);
    contentPanel = new TooltipPanel();
    // Not opaque, so the panel paints no background of its own behind the wrapped renderer.
    contentPanel.setOpaque(false);
    tooltipLabel = new TooltipLabel();
  }

  protected ThreadNodeIcon createIconRenderer(ThreadTreeView owner) {
    return new ThreadNodeIcon(owner);
  }

  /**
   * Get the text displayed when this view is still waiting for the response.
   */
  protected abstract String getWaitingText();

  /**
   * Get the text displayed when this view was detached and the data is missing.
   */
  protected abstract String getMissingText();

  @Override
  protected ProfileScope getProfileScope() {
    return owner.getProfileScope();
  }

  @Override
  protected boolean isTableRenderer() {
    return false;
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree,
          Object value,
          boolean selected,
          boolean expanded,
          boolean leaf,
          int row,
          boolean hasFocus) {
    // Remove elements before setText() and getPreferredSize() are called
    tooltipRegions.clear();
    // The same renderer and panel serve every row. Ranges and panel children left from the
    // previous row are thrown away, and removeAll also takes this renderer back out of the panel
    // it was put into last time.
    if (contentPanel.getComponentCount() > 0) {
      contentPanel.removeAll();
    }
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    if (value instanceof ThreadTreeNode) {
      ThreadTreeNode threadTreeNode = (ThreadTreeNode) value;
      // A placeholder stands for data that has not been received. Whether the session is still
      // connected decides between the waiting text and the missing text.
      if (CallTree.isPlaceholder(threadTreeNode.getCallTree())) {
        Icon icon;
        String text;
        if (((FrontendContext) owner.getContext()).getSession().isConnected()) {
          icon = waitingIcon;
          text = getWaitingText();
        } else {
          icon = missingIcon;
          text = getMissingText();
        }
        setIcon(icon);
        setText(text);
      } else {
        iconRenderer.setNode(threadTreeNode);
        setIcon(iconRenderer);
        StyledLabelUtil.setStyledText(this, valueText(value), threadTreeNode);
        prepareNode(threadTreeNode);
        // With info text, the wrapped panel is returned at once, so no recursion, suspension or
        // self-time regions are collected for that row.
        String tooltip = threadTreeNode.getInfoText();
        if (tooltip != null) {
          tooltipLabel.setTooltipText(tooltip);
          contentPanel.add(this, BorderLayout.CENTER);
          contentPanel.add(tooltipLabel, BorderLayout.EAST);
          return contentPanel;
        }
        String nodeTooltip = describeNode(threadTreeNode);
        if (nodeTooltip != null) {
          // Region for the hover text on the node icon: x 16 to 32, or x 32 to 48 when the node
          // shows an extra icon in front of it.
          int startX = 16;
          if (threadTreeNode.hasExtraIcon()) {
            startX *= 2;
          }
          tooltipRegions.add(new TooltipRegion(startX, startX + 16, nodeTooltip));
        }

        if (threadTreeNode.hasSignificantSelfTime()) {
          // tooltip on the self-time marker of the node icon
          String selfTimeTooltip = EditorUiUtils.wrapHtml(400, "This unprofiled thread entry node has a <b>significant self-time</b> that is due to your call tree filter settings.<br><br>Other unprofiled classes are called before any profiled classes are encountered in the call tree. The combined self-time of all those unprofiled classes is attributed to this top-level node.");
          // The marker's range comes from the icon renderer, which was pointed at this node above.
          int x = iconRenderer.getMarkerOffset();
          tooltipRegions.add(new TooltipRegion(x, x + iconRenderer.getMarkerWidth(), selfTimeTooltip));
        }
      }
    } else if (value instanceof PayloadNode) {
      // A payload row gets a region at x 16 to 32 only when its payload type is deferred and maps
      // to a probe.
      String tooltip = describeDeferredPayload((PayloadNode) value);
      if (tooltip != null) {
        int startX = 16;
        tooltipRegions.add(new TooltipRegion(startX, startX + 16, tooltip));
      }
    }
    // Plain rows return this renderer, which is itself a TooltipSource that reads tooltipRegions.
    return this;
  }

  @Override
  protected Icon getPathIcon(TreeElement pathElement) {
    // The shared PayloadIcon is given this element's payload and node. Because of the cast, every
    // path element passed here must be a PayloadNode.
    treeIcon.setPayload(getOwner().getPayload((Object) pathElement));
    treeIcon.setNode((PayloadNode) pathElement);
    return treeIcon;
  }

  /**
   * Build a text describing merging / stitching effects of recursive calls
   * or the suspension of methods in the node.
   */
  private String describeNode(ThreadTreeNode treeNode) {
    // Only counted nodes and truncated NodeStats nodes produce a text; in every other case the
    // result is null.
    CallTree callTree = treeNode.getCallTree();
    if (callTree instanceof CountedNode) {
      CountedNode countedNode = (CountedNode) callTree;
      // A stitched recursion count takes precedence. The merged stack count is read only when that
      // count is 0, and is reported only when above 1. For example, a stitched count of 1 gives "1
      // recursive call has been stitched back to this node", and a merged count of 3 gives "3
      // stacks from recursive invocations are merged in this node".
      int n = countedNode.getStitchedRecursionCount();
      if (n > 0) {
        // recursively re-entered node, display number of recursions
        return n + " " + (n == 1
                ? "recursive call has been stitched back to this node"
                : "recursive calls have been stitched back to this node");
      } else {
        // number of stacks that are merged into this node
        int m = countedNode.getMergedStackCount();
        if (m > 1) {
          return m + " stacks from recursive invocations are merged in this node";
        }
      }
    } else if (callTree instanceof NodeStats) {
      NodeStats nodeStats = (NodeStats) callTree;
      if (nodeStats.isTruncated()) {
        // With a positive total weight, an HTML text with a 400-pixel width prefix reports the
        // call count and the weight. The plural "s" is added only above 1: weight 1 gives "1
        // semantic invocation" and weight 3 gives "3 semantic invocations".
        int suspendedCount = nodeStats.totalWeight();
        if (suspendedCount > 0) {
          StringBuilder tooltip = new StringBuilder();
          tooltip.append(EditorUiUtils.htmlPrefix(400));
          // Method scope describes one suspended method. Other scopes say that some of the methods
          // in the node were suspended.
          if (owner.getProfileScope() == ProfileScope.METHOD) {
            tooltip.append("The method has been suspended and was entered a total of <b>");
            tooltip.append(callTree.getCallCount());
            tooltip.append("</b> times during the <b>");
          } else {
            tooltip.append("Some methods in this node have been suspended. All methods were entered a total of <b>");
            tooltip.append(callTree.getCallCount());
            tooltip.append("</b> times during <b>");
          }
          tooltip.append(suspendedCount);
          tooltip.append("</b> semantic invocation");
          if (suspendedCount > 1) {
            tooltip.append("s");
          }
          return tooltip.toString();
        } else {
          // Without a weight, the text depends on the scope and, in method scope, on whether the
          // session records method calls by instrumentation.
          if (owner.getProfileScope() == ProfileScope.METHOD) {
            if (((FrontendContext) owner.getContext()).getSession().getRecordingMode() == MethodCallRecordingType.INSTRUMENTATION) {
              return "The method has been suspended and was entered more often than the actual number of semantic invocations.";
            } else {
              return "The method has been suspended.";
            }
          } else {
            return "Some methods in this node have been suspended and were entered more often than the actual number of semantic invocations.";
          }
        }
      }
    }
    return null;
  }

  private String describeDeferredPayload(PayloadNode treeNode) {
    // Any payload that is not deferred, or has no probe, yields null and therefore no tooltip
    // region.
    if (treeNode.getPayloadType().isDeferred()) {
      Probe probe = owner.getProbe(treeNode);
      if (probe != null) {
        return owner.getProbeDescription(probe);
      }
    }
    return null;
  }

  /**
   * Hook for subclasses; the default is the node's toString.
   */
  protected String valueText(Object value) {
    return value.toString();
  }

  @Override
  protected int getHighlightStart(TreeNode treeNode, String text) {
    // Start of the node's label within the shown text. If the label is not found, indexOf gives -1
    // and the start is clamped to 0. The node must be a LabeledNode.
    return Math.max(0, text.indexOf(((LabeledNode) treeNode).getLabel()));
  }

  /**
   * Called after the icon and styled text are set and before tooltip regions are collected, so a
   * subclass can adjust the label here.
   */
  protected void prepareNode(ThreadTreeNode threadTreeNode) {
    // default: do nothing
  }

  protected ThreadTreeView getOwner() {
    return owner;
  }

  public String getTooltipAt(TreePath path, Rectangle r, MouseEvent event) {
    // Renders the hovered row again, as unselected, collapsed, non-leaf and at row 0, to rebuild
    // tooltipRegions and the panel for it. Both components this can return implement
    // TooltipSource.
    Component component = getTreeCellRendererComponent(owner.getTree(), path.getLastPathComponent(), false, false, false, 0, false);
    if (component instanceof TooltipSource) {
      return ((TooltipSource) component).getTooltip(event, r);
    }
    return null;
  }

  @Override
  public void addHelp(HelpBuilder builder) {
    // The placeholder icons are always listed. Recursion entries are added only when the view
    // collapses recursions, and async entries only when it inlines async executions.
    super.addHelp(builder);
    builder.add(HelpText.forIcon(
            waitingIcon,
            "Waiting for data",
            "The entire tree data is stored in the profiling agent in the profiled JVM. " +
            "If you see this icon, the ZendeNo GUI has requested data from the profiling agent, " +
            "but has <b>not yet received it</b>. " +
            "<p>" +
            "If you see this icon for a long time, something may have gone wrong."));
    builder.add(HelpText.forIcon(
            missingIcon,
            "Missing data, profiled JVM is detached",
            "The entire tree data is stored in the profiling agent in the profiled JVM. " +
            "The ZendeNo GUI caches a few levels as well as levels that you have already accessed. " +
            "If you see this icon, the profiled JVM has been <b>detached or terminated</b> and the requested data is no longer available.<p>" +
            "To avoid the JVM from terminating, change the \"JVM exit action\" setting in the session startup dialog."));
    if (getOwner().isCollapsingRecursions()) {
      builder.add(HelpText.forIcon(new DecoratedIcon(Icons.recursiveCallIcon),
              "Recursive call",
              "This icon indicates that any further calls are are merged higher up in the call stack and not shown separately below this node." +
              "<p>" +
              "When recursions are collapsed and a recursive call is made, the subsequent call tree is <b>stitched back at an equivalent ancestor node</b> that is marked with a " + EditorUiUtils.iconHtml(Icons.recursionEntryIcon) + " recursion entry point icon."));
      builder.add(HelpText.forIcon(Icons.recursionEntryIcon,
              "Recursion entry point",
              "This icon indicates the target of a recursive call>. " +
              "The invocation count will include calls from recursive calls further down in the call tree. " +
              "You can hover the mouse over the icon to see the number of recursions." +
              "<p>" +
              "All recursive calls are <b>stitched back</b> to this node so that the same method will not occur again in the descendant call tree. " +
              "Descendant call stacks that have been merged from different recursive calls are marked with " + EditorUiUtils.iconHtml(Icons.mergedRecursionIcon) + " special icons down to the " +
              EditorUiUtils.iconHtml(Icons.recursiveCallIcon) + " recursive calls whose call tree is removed."));
      builder.add(HelpText.forIcon(Icons.mergedRecursionIcon,
              "Merged recursive call stacks",
              "When recursions are merged at their topmost " + EditorUiUtils.iconHtml(Icons.recursionEntryIcon) + " recursion entry point, " +
              "the descendant call tree includes calls from different call stack depths down to the " + EditorUiUtils.iconHtml(Icons.recursiveCallIcon) + " recursive calls." +
              "<p>" +
              "You can hover the mouse over the icon to see how many merged recursions contribute to this node."));
    }
    if (getOwner().isInliningAsync()) {
      builder.add(HelpText.forIcon(new DecoratedIcon(Icons.inlinedAsyncIcon),
              "Inlined async execution",
              "Async executions that are <b>performed on other threads</b> are inlined below this node. " +
              "Unless an option is explicitly chosen, the time of the inlined call tree is not added to the parent nodes." +
              "<p>" +
              "Async executions may already have been inline in the original call tree, because the call stack is the same across multiple threads " +
              "(such as for Kotlin coroutine sequence generators) or " +
              "the async mechanism has deferred dispatching to other threads (such as for Kotlin coroutines launched with <tt>launch(Unconfined)</tt>). " +
              "The part of the execution that was already inline is then noted separately."));
      builder.add(HelpText.forIcon(new DecoratedIcon(Icons.suspendedTimeIcon),
              "Suspended time",
              "Some async executions, such as Kotlin coroutines, may be suspended during their execution. " +
              "This time will not show up in other thread states but is part of the specific async execution mechanism. " +
              "The total time until the async call is complete must take this time into account." +
              "<p>" +
              "You can choose whether to display suspended times or not, depending on whether you are interested in the CPU time or in the wall clock time of async executions."));
      builder.add(HelpText.forIcon(new DecoratedIcon(Icons.suspendingMethodIcon),
              "Suspending method",
              "Some async executions, such as Kotlin coroutines, can allow execution to be suspended. " +
              "After the suspension, execution may continue on a different thread. " +
              "If such suspensions occur, nodes of this type are created. " +
              "The " + EditorUiUtils.iconHtml(Icons.suspendedTimeIcon) + " suspended time nodes will show the total time for these suspensions." +
              "<p>" +
              "The tool tip on this icon will show the number of actual calls versus the semantic invocations of the method."));
    }
  }

  @Override
  public void collectMarkers(DefaultMutableTreeNode path, Set<Object> ret) {
    // A recursion entry takes precedence, so a node flagged both ways only adds the entry icon.
    super.collectMarkers(path, ret);
    // mark recursion entry points and merged recursions
    if (path instanceof ThreadTreeNode) {
      ThreadTreeNode threadTreeNode = (ThreadTreeNode) path;
      if (threadTreeNode.isRecursionEntry()) {
        ret.add(Icons.recursionEntryIcon);
      } else if (threadTreeNode.isMergedRecursion()) {
        ret.add(Icons.mergedRecursionIcon);
      }
    }
  }

  @Override
  protected String getNestedProbeHelp() {
    // Standard views keep the base help text; other views explain that nested probe operations are
    // grouped by probe type.
    if (owner.isStandardView()) {
      return super.getNestedProbeHelp();
    } else {
      return
              "If there are nested operations of other recorded probes, " +
              "they are displayed as children of the displayed payloads, <b>grouped by their probe type.</b>" +
              "<p>" +
              "For example, the JPA probe shows the executed JDBC statements in a " +
              "\"" + Probe.JDBC.getOperationLabel() + "\" node.";
    }
  }

  @Override
  protected String getPayloadHelp() {
    // Same split as in getNestedProbeHelp: standard views defer to the base text.
    if (owner.isStandardView()) {
      return super.getPayloadHelp();
    } else {
      return
              "A probe payload represents <b>high-level data</b> captured by a probe.<p>" +
              "For example, the " + Probe.JDBC + " probe records the SQL statements of JDBC operations. " +
              "Payload nodes are shown directly below the last method node. " +
              "Due to the configured call tree recording filters, this may not be the actual method that causes the probe operation.";
    }
  }

  @Override
  public void addTopLevelHelp(HelpBuilder builder) {
    // Only hot spot views add top-level help, with the hot spot at indent 1 and its backtraces at
    // indent 2.
    if (owner.isHotSpotView()) {
      builder.add(HelpText.forLabel("Top", "Hot spot",
              "Hot spots are only present the top-level. " +
              "The <b>table columns</b> only apply to hot spots." +
              "<p>" +
              "When you expand a hot spot, you open a tree of cumulated backtraces that is not part of the table structure.").withIndent(1));
      builder.add(HelpText.forLabel("Nested", "Backtrace from hot spot",
              "Hot spots at the top level can be expanded to show their <b>cumulated backtraces</b>." +
              "<p>" +
              "Each backtrace node shows the contribution of the current call stack to the hot spot. " +
              "All measurements do not refer to the node itself, but show the contribution " +
              "to the corresponding measurements on the hot spot node.").withIndent(2));
    }
  }

  @Override
  public String getTooltip(MouseEvent event, Rectangle rectangle) {
    // Offset of the mouse within the cell. The first range with start ≤ offset < end wins: a cell
    // at x 100 with the mouse at x 120 gives 20, which lies inside the 16 to 32 icon range.
    // Outside all ranges the result is null.
    int dx = event.getX() - rectangle.x;
    for (CallTreeRenderer.TooltipRegion tooltipRegion : tooltipRegions) {
      if (dx >= tooltipRegion.getStartX() && dx < tooltipRegion.getEndX()) {
        return tooltipRegion.getTooltipText();
      }
    }
    return null;
  }

  /**
   * Half-open range [startX, endX) in cell coordinates, with the text shown while the mouse is
   * inside it.
   */
  private static class TooltipRegion {

    private int startX;
    private int endX;
    private String tooltipText;

    public TooltipRegion(int startX, int endX, String tooltipText) {
      this.startX = startX;
      this.endX = endX;
      this.tooltipText = tooltipText;
    }

    public int getStartX() {
      return startX;
    }

    public int getEndX() {
      return endX;
    }

    public String getTooltipText() {
      return tooltipText;
    }
  }

  /**
   * Info icon label shown to the right of a node that has info text. Its text is kept in its own
   * field and handed out by TooltipPanel.getTooltip, not set as a Swing tooltip.
   */
  public static class TooltipLabel extends JLabel {

    private String tooltipText;

    public TooltipLabel() {
      super(TreeIcons.infoIcon);
      putClientProperty(ClientProperties.TRANSPARENT, Boolean.TRUE);
    }

    public String getTooltipText() {
      return tooltipText;
    }

    public void setTooltipText(String tooltipText) {
      this.tooltipText = tooltipText;
    }
  }

  /**
   * Inner class that reads from the enclosing renderer, so search and styled-text support work the
   * same whether a row is returned wrapped or plain.
   */
  public class TooltipPanel extends JPanel implements SearchSupport.TextProvider, StyledText.LabelProvider, TooltipSource {

    public TooltipPanel() {
      super(new BorderLayout());
    }

    @Override
    public String getSearchText() {
      // JPanel has no getText, so this calls the enclosing renderer's getText.
      return getText();
    }

    @Override
    public StyledLabel getStyledLabel() {
      // Returns the first child that is a StyledLabel, or null when there is none.
      for (int i = 0, n = getComponentCount(); i < n; i++) {
        Component component = getComponent(i);
        if (component instanceof StyledLabel) {
          return (StyledLabel) component;
        }
      }
      return null;
    }

    @Override
    public String getTooltip(MouseEvent event, Rectangle rectangle) {
      // The info label sits to the right of the renderer, so an offset past the renderer's
      // preferred width is treated as being over the label; anything left of it yields null.
      if (event.getX() - rectangle.x > CallTreeRenderer.this.getPreferredSize().width) {
        return tooltipLabel.getTooltipText();
      }
      return null;
    }
  }

}
