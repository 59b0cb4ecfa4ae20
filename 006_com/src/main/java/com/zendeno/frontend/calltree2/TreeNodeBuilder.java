/*
 * Merges a visit over call node data into the Swing tree of CallTreeNodes, reusing existing
 * children, creating missing ones and removing those that fail the threshold or an element filter.
 * enter and leave, driven by preVisit and postVisit, keep a stack of tree nodes that tracks the
 * visit depth. A placeholder child built from CallNode2.emptyData stands for children not yet
 * loaded; removing one marks its parent as expanded, and model events are suppressed under
 * expanded nodes, which get a single nodeStructureChanged in leave instead. In flat mode children
 * are always created anew, appended and sorted in leave, and no model events are sent.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.session.view.Metric;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.util.DefaultVisitor;
import com.zendeno.frontend.tree.PayloadNode;
import com.zendeno.frontend.view.tree.ProtocolNode;
import com.zendeno.frontend.hiddenelements.ElementItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreeNode;

public class TreeNodeBuilder extends DefaultVisitor
{
  private AbstractCallTreeView view;
  private Metric stats;
  private CallTree model;
  private CallTreeNode root;

  private boolean flat;
  private boolean thresholdEnabled;
  private float threshold;

  private List filters;

  /**
   * Tree nodes from the start node down to the node being visited; pushed in enter and popped in
   * leave.
   */
  private LinkedList path = new LinkedList();
  /**
   * Visit depth; 0 means the next enter belongs to the start node itself.
   */
  private int depth = 0;

  /**
   * Nodes whose placeholder was removed during this visit; their subtrees are announced by one
   * structure event in leave rather than by per-child events.
   */
  private Set expanded = new HashSet();
  /**
   * Sum of the values of nodes dropped by an element filter after passing the threshold; threshold
   * drops are not counted.
   */
  private long skippedTotal = 0;

/**
 * Constructor
 */

public TreeNodeBuilder(AbstractCallTreeView callTreeView, CallTree callTree, CallTreeNode startNode, boolean flatMode, boolean useThreshold, float minThreshold, List elementFilters)
  {
  view = callTreeView;
  model = callTree;

  flat = flatMode;
  
  thresholdEnabled = useThreshold;
  threshold = minThreshold;
  
  filters = elementFilters;

  stats = callTreeView.getSnapshotStore();

  // With no start node the visit starts at the model root.
  if (startNode == null)
    root = (CallTreeNode) callTree.getRoot();
  else
    root = startNode;
  }

public long getSkippedTotal()
  {
  return skippedTotal;
  }

public boolean enter(CallNodeData2 nodeData)
  {
  // The first data visited maps to the start node itself, so it is neither looked up, filtered nor
  // thresholded.
  if (depth++ == 0)
    {
    path.addLast(root);

    removePlaceholder(root);
    }
  else
    {
    CallTreeNode last = (CallTreeNode) path.getLast();

    removePlaceholder(last);

    CallTreeNode child = null;
    if (!flat)
      {
      // Existing children are reused only outside flat mode; under a freshly expanded parent the
      // child's data node is also attached again to the parent's data node, whose children
      // removePlaceholder cleared.
      child = last.findChild(nodeData);
      if (expanded.contains(last))
      last.getCallNode().getNode().addChild(nodeData.getNode());
      }
      
    // An emptyData entry only signals unloaded children: a placeholder is added when the data node
    // has children but the tree node shows none, and since nothing is pushed for it, depth is
    // undone here.
    if (nodeData == CallNode2.emptyData)
      {
      if (last.getCallNode().getNode().getChildCount() != 0 && last.getChildCount() == 0)
        addPlaceholder(last);

      --depth;

      return false;
      }
  
    // Nodes below the threshold or matched by a filter lose any existing tree child, and false is
    // returned for them with depth undone.
    if (!passesThreshold(nodeData, last) || !isFiltered(nodeData))
      {
      if (child != null)
        removeChild(child, last);
  
      --depth;
  
      return false;
      }
  
    CallTreeNode node = getOrCreateNode(child, nodeData, last);

    path.addLast(node);

    // Payload summary groups are rebuilt for call nodes whose data carries payload entries.
    if (nodeData instanceof CallNode && !nodeData.getChildren().isEmpty())
      addSummaryNodes(node, (CallNode) nodeData);
    }

  return true;
  }

private boolean isFiltered(CallNodeData2 nodeData)
  {
  // A match with any filter drops the node and adds its value to skippedTotal; true means no
  // filter matched and the node is kept.
  for( ElementItem item : (List<ElementItem>) filters)
    {
    if( item.matches( nodeData))
      {
      skippedTotal += nodeData.getValue();
      return false;
      }
    }
    
  return true;
  }

private boolean passesThreshold(CallNodeData2 nodeData, CallTreeNode parent)
  {
  // Nodes always pass when the threshold is off, no snapshot store exists, or the parent's total
  // time is 0, which also avoids dividing by zero; otherwise the parent's inherent time times the
  // child's value over the parent's total time is compared with threshold, e.g. 500 times 20 over
  // 1000 gives 10, which passes a threshold of 5.
  return !thresholdEnabled || stats == null  || 
      parent.getTotalTime() == 0 || ((parent.getInherentTime() * nodeData.getValue() / parent.getTotalTime()) >= threshold);
  }

public void leave(CallNodeData2 nodeData)
  {
  --depth;

  // Pops the node pushed by the matching enter; for the first visit that is the start node.
  CallTreeNode node = (CallTreeNode) path.removeLast();

  // In flat mode children are only sorted; otherwise a node expanded during this visit gets one
  // structure event for its whole subtree and a change event for its parent.
  if( flat)
    sortChildren( node);
  else if (expanded.remove(node))
    {
    model.nodeStructureChanged(node);
  
    TreeNode parent = node.getParent();
    if (parent != null)
      model.nodeChanged(parent);
    }
  }

private void addPlaceholder(CallTreeNode node)
  {
  // Existing children are discarded so the placeholder is the only child.
  node.removeAllChildren();
  node.add(view.createNode(CallNode2.emptyData, model));
  }

private CallTreeNode getOrCreateNode(CallTreeNode node, CallNodeData2 nodeData, CallTreeNode parent)
  {
  if (node == null)
    {
    node = view.createNode(nodeData, model);
      
    if( flat)
      parent.add(node);
    else
      insertChild(node, parent);
    }
  else
    {
    // Existing nodes keep their object and take the new data only when the key differs; their
    // selection is cleared on every reuse.
    if (!nodeData.matchesKey(node.getCallNode()))
      node.setData(nodeData);
      
    node.setSelected(false);
    }

  return node;
  }

private void insertChild(CallTreeNode node, CallTreeNode parent)
  {
  // Keeps children in descending value order: the new node goes before the first CallTreeNode
  // child with a smaller value, else at the end; e.g. values 9 and 4 with a new 6 give 9, 6, 4,
  // and a value equal to an existing one goes after it.
  long d = node.getCallNode().getValue();

  int i = parent.getChildCount();
  int j = -1;

  for (int k = 0; k < i; ++k)
    {
    TreeNode dmt1 = parent.getChildAt(k);
    if (dmt1 instanceof CallTreeNode && ((CallTreeNode) dmt1).getCallNode().getValue() < d)
      {
      j = k;
      break;
      }
    }

  if (j == -1)
    {
    parent.add(node);
    j = i;
    }
  else
    parent.insert(node, j);

  // No insertion event is sent inside an expanded subtree, since leave reports that subtree as a
  // whole.
  if( !flat)
    {
    if (!isInsideExpanded(parent))
      model.nodesWereInserted(parent, new int[] {j});
    }
  }

private void removeChild(CallTreeNode node, CallTreeNode parent)
  {
  // The index is read before removal because the removal event needs the former position.
  int i = parent.getIndex(node);
  node.removeFromParent();

  if( !flat)
    {
    if (!isInsideExpanded(parent))
      model.nodesWereRemoved(parent, new int[] {i}, new Object[] {node});
    }
  }

private void sortChildren(CallTreeNode node)
  {
  // Fewer than two children need no sorting.
  int i = node.getChildCount();
  if (i < 2)
    return;

  ArrayList temp1 = new ArrayList(i);
  ArrayList temp2 = new ArrayList(1);

  for (int j = 0; j < i; ++j)
    {
    TreeNode dmt = node.getChildAt(j);
    if (dmt instanceof CallTreeNode)
      temp1.add((CallTreeNode) dmt);
    else if (dmt instanceof ProtocolNode)
      temp2.add((ProtocolNode) dmt);
    else
      throw new AssertionError("unknown node type " + dmt.getClass().getName());
    }

  // Call nodes are sorted by their natural order, then protocol nodes are re-added first and call
  // nodes after them; any other child type throws AssertionError above.
  Collections.sort(temp1);

  node.removeAllChildren();

  for (Iterator it = temp2.iterator(); it.hasNext();)
    node.add((ProtocolNode) it.next());

  for (Iterator it = temp1.iterator(); it.hasNext();)
    node.add((CallTreeNode) it.next());
  }

private void removePlaceholder(CallTreeNode node)
  {
  // Only the last child is checked, because summary nodes are inserted at index 0 and a
  // placeholder therefore always sits last.
  int i = node.getChildCount() - 1;
  if (i >= 0)
    {
    TreeNode dmt = node.getChildAt(i);
    if (dmt instanceof CallTreeNode && ((CallTreeNode) dmt).getCallNode() == CallNode2.emptyData)
      {
      node.remove(i);

      CallNodeData2 nodeData = node.getCallNode();
      // The data node's children are cleared so enter can attach again those delivered by this
      // visit; outside flat mode the node also joins expanded.
      nodeData.getNode().clearChildren();

      if( !flat)
        expanded.add(node);

      if( nodeData instanceof CallNode)
        addSummaryNodes( node, (CallNode) nodeData);
      }
    }
  }

private void addSummaryNodes(CallTreeNode node, CallNode callNode)
  {
  List temp = callNode.getChildren();
  if( temp == null || temp.size() == 0)
    return;

  // Summary nodes from an earlier visit are removed first so repeated visits do not duplicate
  // them.
  removeLeadingNodes(node);

  for (Iterator it = PayloadEntry.groupByType(temp).entrySet().iterator(); it.hasNext(); )
    {
    Map.Entry entry = (Map.Entry) it.next();

    ProtocolNode protocolNode = new ProtocolNode((Integer) entry.getKey(), view.getFrontendSettings().getRootNode());
    addMembers(protocolNode, (List) entry.getValue());

    // Each group is inserted at index 0, so groups end up in reverse iteration order, ahead of all
    // call children.
    node.insert(protocolNode, 0);

    if( !flat)
      {
      if (!isInsideExpanded(node))
        model.nodesWereInserted(node, new int[] {0});
      }
    }
  }

private void removeLeadingNodes(CallTreeNode node)
  {
  List temp = new ArrayList();

  for (int i = 0; i < node.getChildCount(); ++i)
    {
    TreeNode dmt1 = node.getChildAt(i);
    // Protocol nodes sit only at the front, so the scan stops at the first other child.
    if (!(dmt1 instanceof ProtocolNode))
      break;

    temp.add(dmt1);
    }

  int i = temp.size();
  if (i > 0)
    {
    int[] temp2 = new int[i];

    for (int j = 0; j < temp2.length; ++j)
      {
      // Removing index 0 repeatedly takes them in order, and their former indices are 0 to n-1 for
      // the removal event.
      temp2[j] = j;
      node.remove(0);
      }

    if( !flat)
      {
      if (!isInsideExpanded(node))
        {
        Object[] temp3 = temp.toArray();
        model.nodesWereRemoved(node, temp2, temp3);
        }
      }
    }
  }

private void addMembers(ProtocolNode protocolNode, List list)
  {
  List temp = new ArrayList();
  for (Iterator it = list.iterator(); it.hasNext();)
    {
    PayloadEntry entry = (PayloadEntry) it.next();
    temp.add(new CallTreePayloadNode(model, entry));
    }

  // Payload nodes are added to the group in their natural sort order.
  Collections.sort(temp);

  for (Iterator it = temp.iterator(); it.hasNext();)
    protocolNode.add((PayloadNode) it.next());
  }

private boolean isInsideExpanded(TreeNode dmt)
  {
  // Walks from the node up to the root; every node on the way is cast to CallTreeNode, so that
  // path must hold call nodes only.
  do
    {
    CallTreeNode node = (CallTreeNode) dmt;
    if (expanded.contains(node))
      return true;

    dmt = dmt.getParent();
    }
  while (dmt != null);

  return false;
  }

  /**
   * The visitor callbacks forward to enter and leave, so the path stack follows the traversal.
   */
  @Override
  public void postVisit( Object obj)
    {
    leave( (CallNodeData2) obj);
    }
    
  @Override
  public boolean preVisit( Object obj)
    {
    CallNodeData2 nodeData = (CallNodeData2) obj;
    return enter( nodeData);
    }
}
