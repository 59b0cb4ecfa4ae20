/*
 * Flame graph node that wraps one call-tree frame, its parent StackNode and the CallSiteLayout it
 * belongs to. From these it derives location paths, class info and labels. Text is built through
 * NodeTextBuilder with options taken from the aggregation level and the flame graph settings. Full
 * text and display text are cached after first use, and ordering compares full texts.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.flamegraph.FlameGraphNode;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.d.display.NodeTextBuilder;
import com.zendeno.frontend.async.hotspots.CallSiteLayout;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.flamegraph.FlameGraphSettings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class StackNode extends FlameGraphNode implements NodeSource, Comparable {
  private CallTreeNode2 frame;
  private StackNode parent;
  private CallSiteLayout model;
  private String cachedLabel;
  private String cachedTooltip;

  public StackNode(float start, float end, CallTreeNode2 tree, Color color, StackNode parent, CallSiteLayout model) {
    super(start, end, color);
    this.frame = tree;
    this.parent = parent;
    this.model = model;
  }

  @Override
  public CallTreeNode2 getTree() {
    return frame;
  }

  /**
   * Walks up to, but not including, the parentless root, adding the id and line of each frame. The
   * list is therefore leaf first: for frame c under b under the root, it is [c, b].
   */
  @Override
  public List<ObjectLocation> getPath() {
    List<ObjectLocation> result = new ArrayList<>();
    CallTreeNode2 current = frame;
    while (current.getParent() != null) {
      result.add(new ObjectLocation(current.getId(), current.getLineNumber()));
      current = current.getParent();
    }
    return result;
  }

  @Override
  public String getFullText() {
    // Full text always requests arguments and signature, with packages not shortened.
    if (cachedLabel == null)
      cachedLabel = buildText(true, true, true, false, true);
    return cachedLabel;
  }

  @Override
  public String getDisplayText() {
    // Cached on the first call, using the settings that are current at that time.
    if (cachedTooltip == null) {
      FlameGraphSettings settings = model.getSettings();
      cachedTooltip = buildText(settings.getShowPackages(), true, settings.getShowSignature(), settings.getShortenPackages(), true);
    }
    return cachedTooltip;
  }

  /**
   * Outside PACKAGE level, the text is split at its last dot: "p.C" becomes "p.\n", then styled
   * "C", then a newline. Text without a dot is styled as a whole.
   */
  @Override
  public NodeText getStyledText() {
    StringBuilder sb = new StringBuilder();
    String text = buildText(true, false, true, false, false);
    AggregationLevel aggregationLevel = model.getCallTreeData();
    ArrayList styles = new ArrayList<>();
    if (aggregationLevel == AggregationLevel.PACKAGE) {
      sb.append(text);
    } else {
      int lastIndex = text.lastIndexOf(".");
      if (lastIndex > -1) {
        sb.append(text, 0, lastIndex);
        sb.append(".\n");
        NodeText.appendStyled(text.substring(lastIndex + 1), styles, sb);
        sb.append("\n");
      } else {
        NodeText.appendStyled(text, styles, sb);
      }
    }
    ClassInfo classInfo = getNodeInfo();
    // At METHOD level, when the class kind is NONE, a space, a dot and a second text built without
    // arguments are appended.
    if (aggregationLevel == AggregationLevel.METHOD && classInfo != null && classInfo.getKind() == NodeKind.NONE) {
      sb.append(" .");
      sb.append(buildText(false, false, true, false, true));
    }
    return new NodeText(sb.toString(), styles);
  }

  /**
   * Returns an empty string when no method descriptor or class info is found for the frame's id.
   */
  private String buildText(boolean showMethodArguments, boolean showArgumentsWhenNecessary, boolean showMethodSignature,
      boolean shortenPackages, boolean adaptPrefix) {
    StringBuilder result = new StringBuilder();
    MethodDescriptor2 node = findNode();
    if (node != null) {
      ClassInfo classInfo = node.getClassInfo();
      if (classInfo != null) {
        NodeTextBuilder.NodeTextOptions options = new NodeTextBuilder.NodeTextOptions()
            .setType(model.getCallTreeData()).setShowArguments(showMethodArguments
                || showArgumentsWhenNecessary && !isSameBranchAsParent(classInfo)).setShowSignature(showMethodSignature)
            .setAbbreviatePackage(shortenPackages).setTrimmed(adaptPrefix);
        NodeTextBuilder.appendNodeTextCollecting(options, result, classInfo, node, frame.getLineNumber(), getTreeModel(),
            null);
      }
    }
    return result.toString();
  }

  private SnapshotView getTreeModel() {
    return model.getFrontend().getSnapshotView();
  }

  public MethodDescriptor2 findNode() {
    return getTreeModel().findMethodDesc(frame.getId());
  }

  public ClassInfo getNodeInfo() {
    MethodDescriptor2 node = findNode();
    if (node != null)
      return node.getClassInfo();
    else
      return null;
  }

  /**
   * True only when a parent exists, this class is not a CUMULATION_CLASS, and the parent's class
   * info has the same name.
   */
  private boolean isSameBranchAsParent(ClassInfo classInfo) {
    if (parent == null || classInfo.getKind() == NodeKind.CUMULATION_CLASS)
      return false;

    ClassInfo parentNodeInfo = parent.getNodeInfo();
    if (parentNodeInfo == null)
      return false;
    return (classInfo.getName().equals(parentNodeInfo.getName()));
  }

  @Override
  public void invalidateText() {
    // Clears cachedLabel in addition to the base invalidation.
    super.invalidateText();
    cachedLabel = null;
  }

  public int compareLabels(StackNode other) {
    return getFullText().compareTo(other.getFullText());
  }

  /**
   * Casts the argument, so comparing with a non-StackNode throws ClassCastException.
   */
  @Override
  public int compareTo(Object o) {
    return compareLabels((StackNode) o);
  }
}
