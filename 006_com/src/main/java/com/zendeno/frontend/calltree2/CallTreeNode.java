package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.tree.ExtendedTreeNode;
import com.welneria.framework.gui.treemap.NodeMetrics;
import com.welneria.framework.text.ReportWriter;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.model.ProbeSample;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.CallFormatter;
import com.zendeno.frontend.tree.TreeIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node of a call tree view: wraps the call data of one method call and builds its label from
 * the percentage of the total time, the time and the method description.
 */
public class CallTreeNode extends ExtendedTreeNode implements HyperlinkContainer, Comparable<Object> {

  /**
   * Shared by all nodes; the icon is chosen from the arguments passed to it.
   */
  private static final TreeIcons iconFactory = new TreeIcons();

  private CallNodeData2 callNode;
  private CallTree tree;
  private AbstractCallTreeView view;
  protected String label;
  protected MethodInfo2 methodInfo;
  protected HeapClassData classInfo;
  protected boolean resolved = false;
  protected String cachedTime;
  protected String cachedPercent;
  private String shortText;
  /**
   * The links of the method description (call sites, execution sites), as the label was last built.
   */
  private List hyperlinks;
  private boolean pinned;
  private boolean selected;

  /**
   * A null call node marks the root of the tree.
   */
  public CallTreeNode(CallNodeData2 callNode, CallTree tree) {
    this.callNode = callNode;
    this.tree = tree;
    if (tree != null) {
      this.view = tree.getView();
    }
  }

  public CallNodeData2 getCallNode() {
    return callNode;
  }

  /**
   * Replaces the call data; the method, the class and the label are looked up again.
   */
  public void setData(CallNodeData2 callNode) {
    this.callNode = callNode;
    resolved = false;
    methodInfo = null;
    classInfo = null;
    refresh();
  }

  public CallTree getTree() {
    return tree;
  }

  public AbstractCallTreeView getView() {
    return view;
  }

  public MethodInfo2 getMethodInfo() {
    if (methodInfo == null) {
      resolveMethod();
    }
    return methodInfo;
  }

  public HeapClassData getClassInfo() {
    if (classInfo == null) {
      resolveMethod();
    }
    return classInfo;
  }

  /**
   * The line number of the call; negative numbers mark exceptional runs of the method.
   */
  public short getFlags() {
    return callNode == null ? 0 : callNode.getLineNumber();
  }

  public long getTotalTime() {
    return callNode == null ? 0 : callNode.getValue();
  }

  /**
   * Tree map data: the area of a call is its total time.
   */
  @Override
  public NodeMetrics getMetrics() {
    NodeMetrics metrics = super.getMetrics();
    metrics.size = getTotalTime();
    return metrics;
  }

  /**
   * The value shown in the label and used for the percentage.
   */
  protected long getTime() {
    return getTotalTime();
  }

  /**
   * The own time of the node: its total minus the totals of its children. Pinned children hold a
   * copy of this time and are not subtracted.
   */
  public long getInherentTime() {
    long time = getTotalTime();
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      TreeNode child = getChildAt(i);
      if (child instanceof CallTreeNode) {
        CallTreeNode node = (CallTreeNode) child;
        if (!node.isPinned() && node.getCallNode() != null) {
          time -= node.getCallNode().getValue();
        }
      }
    }
    return time;
  }

  public boolean isPinned() {
    return pinned;
  }

  public void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  /**
   * Marks a node whose path was collapsed by the user; nodes that are reused for new data are
   * unmarked.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isExpandable() {
    return view != null && view.isExpandable(this);
  }

  /**
   * Looks up the method and its class; returns false when the label was set to an error text
   * instead. Once resolved, the result is kept.
   */
  public boolean ensureResolved() {
    if (resolved) {
      return true;
    }
    if (callNode == null) {
      label = "root node";
      return false;
    }
    resolveMethod();
    if (methodInfo == null) {
      label = "unknown method";
      return false;
    }
    // The placeholder method of unrecorded allocations has no class.
    if (classInfo == null && methodInfo != MethodInfo2.EMPTY) {
      label = "unknown class";
      return false;
    }
    resolved = true;
    return true;
  }

  private void resolveMethod() {
    if (callNode == null || view == null) {
      return;
    }
    SnapshotView info = view.getFrontendSettings();
    methodInfo = info.findMethod(callNode.getNodeId());
    if (methodInfo != null && methodInfo != MethodInfo2.EMPTY) {
      if (methodInfo.getDeclaringType() == null) {
        methodInfo.resolveDeclaringClass(info.getIndex());
      }
      classInfo = methodInfo.getDeclaringType();
    }
  }

  /**
   * The first child with the same method id and line number as the call data.
   */
  public CallTreeNode findChild(CallNodeData2 data) {
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      TreeNode child = getChildAt(i);
      if (child instanceof CallTreeNode) {
        CallTreeNode node = (CallTreeNode) child;
        if (node.getCallNode() != null && node.getCallNode().matchesKey(data)) {
          return node;
        }
      }
    }
    return null;
  }

  /**
   * All children at the location of the item, in child order.
   */
  public List<CallTreeNode> findChildren(ProbeSample item) {
    List<CallTreeNode> result = new ArrayList<CallTreeNode>();
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      TreeNode child = getChildAt(i);
      if (child instanceof CallTreeNode) {
        CallTreeNode node = (CallTreeNode) child;
        if (node.getCallNode() != null && node.getCallNode().matchesLocation(item)) {
          result.add(node);
        }
      }
    }
    return result;
  }

  /**
   * Clears the label and the cached texts, so they are built again from the current values.
   */
  public void refresh() {
    label = null;
    shortText = null;
    cachedTime = null;
    cachedPercent = null;
  }

  public List getHyperlinks() {
    return hyperlinks;
  }

  /**
   * Builds the label again and tells the model, so the links are shown in their current state.
   */
  public void resetState() {
    refresh();
    if (tree != null) {
      tree.nodeChanged(this);
    }
  }

  /**
   * The method description without percentage and time.
   */
  public String getPlainText() {
    StringBuilder sb = new StringBuilder();
    appendLabel(sb);
    return sb.toString();
  }

  /**
   * The method description as it is shown, kept until the next refresh.
   */
  public String getShortText() {
    if (shortText == null) {
      if (!ensureResolved()) {
        return label;
      }
      shortText = getPlainText();
    }
    return shortText;
  }

  @Override
  public String toString() {
    if (label == null) {
      resetLabel();
    }
    return label;
  }

  public Icon getIcon() {
    if (!ensureResolved()) {
      return TreeIcons.callMethodIcon;
    }
    return iconFactory.getNodeIcon(classInfo, methodInfo, view.getAggregationLevel(), isExceptionalRun(), getFlags(), null,
        view.getFrontendSettings());
  }

  public String getTooltipText() {
    if (!ensureResolved()) {
      return "<error>";
    }
    StringBuilder sb = new StringBuilder("<html><b>");
    sb.append(ReportWriter.escapeHtml(getPlainText()));
    sb.append("</b><br>");
    appendDetail(sb);
    return sb.toString();
  }

  protected void resetLabel() {
    if (!ensureResolved()) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    appendDetail(sb);
    appendLabel(sb);
    label = sb.toString();
  }

  protected void appendDetail(StringBuilder sb) {
    sb.append(formatPercent());
    sb.append("% - ");
    if (cachedTime == null) {
      cachedTime = FrontendApplication.formatNumber(getTime()) + " \u00b5s";
    }
    sb.append(cachedTime);
    sb.append(" - ");
  }

  /**
   * Appends the method description; exceptional runs (line numbers -4, -5 and -6 to -505) are
   * named after it.
   */
  protected void appendLabel(StringBuilder sb) {
    if (methodInfo == null || (classInfo == null && methodInfo != MethodInfo2.EMPTY)) {
      sb.append(callNode == null ? "root node" : "unknown method");
      return;
    }
    if (methodInfo == MethodInfo2.EMPTY) {
      sb.append(methodInfo.getMethodName());
      return;
    }
    short lineNumber = getFlags();
    hyperlinks = CallFormatter.appendCallSite(sb, classInfo, methodInfo, lineNumber, view.getAggregationLevel(), false, true,
        view.getFrontendSettings());
    if (lineNumber == -4) {
      sb.append(" [current exceptional run]");
    } else if (lineNumber == -5) {
      sb.append(" [merged exceptional runs]");
    } else if (lineNumber >= -505 && lineNumber <= -6) {
      sb.append(" [exceptional run");
      appendExceptionalRuns(sb);
      sb.append("]");
    }
  }

  /**
   * Hook for details of a single exceptional run; appends nothing by default.
   */
  protected void appendExceptionalRuns(StringBuilder sb) {
  }

  protected boolean isExceptionalRun() {
    short lineNumber = getFlags();
    return lineNumber <= -4 && lineNumber >= -505;
  }

  /**
   * The share of the time in the total time of the tree, with one decimal, for example "24.7".
   * Without a total in the model, the children of the root make up the total.
   */
  public String formatPercent() {
    if (cachedPercent == null) {
      long total = tree == null ? 0 : tree.getRangeStart();
      if (total == 0) {
        TreeNode root = getRoot();
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
          TreeNode child = root.getChildAt(i);
          if (child instanceof CallTreeNode) {
            total += ((CallTreeNode) child).getTotalTime();
          }
        }
      }
      float percent;
      long value = getTime();
      if (total == 0 || total == value) {
        percent = 100f;
      } else {
        percent = Math.min(100f, Math.round(1000f * value / total) / 10f);
      }
      cachedPercent = String.valueOf(percent);
    }
    return cachedPercent;
  }

  /**
   * The name under which the value is exported.
   */
  protected String getDisplayName() {
    return "value";
  }

  /**
   * Puts the attributes of this node for an export.
   */
  public void describe(Map attributes) {
    if (ensureResolved() && methodInfo != MethodInfo2.EMPTY) {
      attributes.put("class", classInfo.getClassName());
      attributes.put("methodName", methodInfo.getMethodName());
      attributes.put("methodSignature", methodInfo.getMethodSignature());
    }
    attributes.put("percent", formatPercent());
    attributes.put(getDisplayName(), String.valueOf(getTime()));
    attributes.put("count", String.valueOf(callNode == null ? 0 : callNode.getCount()));
  }

  /**
   * Larger values come first; equal values are ordered by their description.
   */
  @Override
  public int compareTo(Object o) {
    CallTreeNode other = (CallTreeNode) o;
    long value1 = getTotalTime();
    long value2 = other.getTotalTime();
    if (value1 > value2) {
      return -1;
    } else if (value1 < value2) {
      return 1;
    }
    return String.valueOf(getShortText()).compareTo(String.valueOf(other.getShortText()));
  }
}
