/*
 * Swing tree node for a call tree entry. Its label comes from ProbeNames by node id and, while the
 * node is marked expanded, is followed by a "Show in probe call tree" link. toString builds the
 * text lazily and caches it. setExpanded and invalidateText clear the cache and notify the tree
 * model, so the row is redrawn with a fresh label. Children that are RefreshableNode are refreshed
 * recursively.
 */
package com.zendeno.frontend.calltree.nodes;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.link.LinkAction;
import com.welneria.framework.gui.link.LinkProvider;
import com.zendeno.frontend.views.common.calltree.RefreshableNode;
import com.zendeno.frontend.calltree.ProbeNames;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class CallTreeNode extends DefaultMutableTreeNode implements LinkProvider, RefreshableNode, Comparable<Object>
{
  private int nodeId;
  private ProbeNames labelSource;
  private DefaultTreeModel treeModel;
  /**
   * Decides whether buildText appends the link; it is changed only through setExpanded.
   */
  private boolean expanded;
  /**
   * Link segments from the last appendLink call; null until the text is first built while
   * expanded.
   */
  private List<LinkAction> styledSegments;
  private String cachedText;

  public CallTreeNode (int nodeId, ProbeNames labelSource, DefaultTreeModel treeModel)
  {
    this.nodeId = nodeId;
    this.labelSource = labelSource;
    this.treeModel = treeModel;
  }

  public void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
    invalidateText();
  }

  public int getNodeId()
  {
    return nodeId;
  }

  @Override
  public void refreshChildren ()
  {
    for (int n = getChildCount(), i = 0; i<n; i++)
    {
      TreeNode childAt = getChildAt(i);
      if (childAt instanceof RefreshableNode)
        ((RefreshableNode) childAt).refreshChildren();
    }
  }

  @Override
  public List<LinkAction> getStyledSegments ()
  {
    return styledSegments;
  }

  @Override
  public void invalidateText()
  {
    cachedText = null;
    // Notifies the model after clearing the cache, so the next render calls toString and rebuilds
    // the text.
    treeModel.nodeChanged(this);
  }

  public String toString()
  {
    if (cachedText == null)
    {
      cachedText = buildText();
    }
    return cachedText;
  }

  private String buildText()
  {
    StringBuilder builder = new StringBuilder();
    builder.append(getLabel());
    if (expanded)
    {
      // The previous segments list is passed in, and the returned one replaces it.
      styledSegments =  StyledLabelUtil.appendLink(builder, styledSegments, new ShowInProbeCallTreeAction(nodeId));
    }
    return builder.toString();
  }

  public String getLabel()
  {
    return labelSource.getName(nodeId);
  }

  public int compareTo (Object o)
  {
    // Any object that is not a CallTreeNode compares as greater than this node.
    if (!(o instanceof CallTreeNode))
      return -1;

    // For example, ids 3 against 5 give -1 and 5 against 3 give 1.
    final CallTreeNode ctn = (CallTreeNode) o;

    // never returns 0, equal ids compare as -1
    return nodeId > ctn.nodeId ? 1 : -1;
  }
}
