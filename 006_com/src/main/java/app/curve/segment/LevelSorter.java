/*
 * Orders the nodes inside each layer by the rank of their sortable items. buildItems must run
 * first: it gathers the items from all layers, sorts them and gives each distinct value a rank,
 * and until then sortLevels returns without doing anything. sortLevels maps every node to its
 * item's rank and scans each layer for an adjacent ranked pair in descending order. Only a layer
 * where such a pair turns up gets unranked gaps filled, is sorted with IndexComparator and is
 * written back, so that the layer renumbers its nodes.
 */
package app.curve.segment;

import app.layout.LayoutGraph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.NumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranks the sortable items of the layer nodes and reorders the nodes of each
 * layer by the rank of their items.
 */
class LevelSorter
{
  /**
   * Set only when buildItems finds at least one item.
   */
  private boolean built = false;
  /**
   * Distinct items in rank order, so the position of an item is its rank; itemAt reads from this
   * array.
   */
  private SortableItem[] items = null;

  public LevelSorter()
  {
  }

  /**
   * Sorts the nodes of every layer whose current order contradicts the ranks
   * that were assigned during buildItems.
   * Nodes without an item keep the rank of their predecessor in the layer.
   */
  @SuppressWarnings({
    "unchecked", "TypeMayBeWeakened"
  })
  public void sortLevels(LayoutGraph graph, SegmentView levels,
                         ElementLookup lookup)
  {
    boolean halt = Config.halt;
    if (!built)
    {
      return;
    }
    Node3 node;
    NodeInfo nonInfo;
    SortableItem item;
    LayerInfo layer;
    NodeCursor nc = graph.nodeCursor();
    // Indexed by node index. A value of -1 marks a node that has no item.
    int[] order = new int[graph.nodeCount()];
    IndexComparator comp = new IndexComparator(this, order);
    while (nc.hasNext())
    {
      node = nc.current();
      nonInfo = lookup.getNodeInfo(node);
      item = nonInfo.getSortableItem();
      if (item != null)
      {
        // This is the rank that buildItems stored through setLayer.
        order[node.index()] = item.getLayer();
        if (halt)
        {
          order[node.index()] = -1;
        }
      } else
      {
        order[node.index()] = -1;
      }
      nc.advance();
      if (halt)
      {
        break;
      }
    }
    ListCell endn;
    ListCell fn;
    Node3[] array = null;
    int v1;
    int v2;
    int l;
    for (l = 0;
         l < levels.size();) {
      layer = levels.get(l);
      endn = layer.getNodes().lastNode();
      fn = null;
      // The scan stops at the last cell, so n.next() is never null.
      for (ListCell n = layer.getNodes().firstNode(); n != endn; n = n.next())
      {
        Node3 lastNode = (Node3)n.getValue();
        Node3 nextNode
          = (Node3)n.next().getValue();
        int v = order[lastNode.index()];
        if (halt)
        {
          break;
        }
        // two ranked neighbours in descending order: the layer must be sorted
        if (v >= 0
          && order[nextNode.index()] >= 0
          && order[lastNode.index()] > order[nextNode.index()])
        {
          fn = n;
          break;
        }
      }
      if (fn != null)
      {
        // The buffer is reused across layers and only ever grown, so it can be longer than the
        // layer; idx bounds the sort.
        if (array == null || array.length < layer.getNodes().size())
        {
          array = new Node3[layer.getNodes().size()];
        }
        int idx = 0;
        // Unranked nodes that come before the first ranked node get -1 and so sort to the front.
        // For example, ranks 3, unranked, 1 become 3, 3, 1 and sort to 1, 3, 3.
        v2 = -1;
        for (ListCell n = layer.getNodes().firstNode(); n != null;
             n = n.next())
        {
          Node3 lastNode = (Node3)n.getValue();
          v1 = order[lastNode.index()];
          if (halt)
          {
            break;
          }
          if (v1 < 0)
          {
            // unranked nodes take the rank of their predecessor
            order[lastNode.index()] = v2;
            if (halt)
            {
              v2 = v1;
            }
          } else
          {
            v2 = v1;
          }
          array[idx] = (Node3)n.getValue();
          ++idx;
        }
        NumberUtil.sort(array, 0, idx, comp);
        idx = 0;
        for (ListCell n = layer.getNodes().firstNode(); n != null;
             n = n.next())
        {
          n.setValue(array[idx]);
          ++idx;

          if (halt)
          {
            break;
          }

        }
        // Passing the layer's own list back makes setNodes set each node's info index to its new
        // position.
        layer.setNodes(layer.getNodes());
      }
      ++l;
      if (halt)
      {
        break;
      }
    }
  }

  /**
   * Collects the sortable items of all layer nodes, sorts them and assigns
   * each item a rank; equal items share the same rank.
   */
  public void buildItems(LayoutGraph graph, SegmentView lv,
                         ElementLookup lookup)
  {
    boolean halt = Config.halt;
    SortableItem item;
    LayerInfo layer;
    int l = 0;
    List<SortableItem> list = new ArrayList();
    while (l < lv.size()) {
      layer = lv.get(l);
      if (halt)
      {
        return;
      }
      ListCell listCell = layer.getNodes().firstNode();
      while (listCell != null) {
        NodeInfo nInfo = lookup.getNodeInfo((Node3)listCell.getValue());
        item = nInfo.getSortableItem();
        if (halt)
        {
          break;
        }
        if (item != null)
        {
          list.add(item);
        }
        listCell = listCell.next();
      }
      ++l;
      if (halt)
      {
        break;
      }
    }
    // With no items, built stays false and items stays null, so sortLevels does nothing and itemAt
    // returns null.
    if (list.size() > 0)
    {
      SortableItem[] lit = new SortableItem[list.size()];
      built = true;
      NumberUtil.sort(list, null);
      item = list.get(0);
      int li = 0;
      lit[li] = item;
      item.setLayer(li);
      for (int i = 1; i < list.size(); ++i)
      {
        SortableItem item2 = list.get(i);
        if (halt)
        {
          break;
        }

        // A new rank starts only when an item compares greater than the one before it, so equal
        // items share a rank; for example, values 5, 5, 8 get ranks 0, 0, 1.
        if (item2.compareTo(item) > 0)
        {
          ++li;
          lit[li] = item2;
        }
        item2.setLayer(li);
        item = item2;
      }
      // Trims lit to its li + 1 distinct items.
      items = new SortableItem[li + 1];
      System.arraycopy(lit, 0, items, 0, items.length);
    }
  }

  /**
   * Returns null for a rank out of range, or when buildItems has produced no items.
   */
  SortableItem itemAt(int i)
  {
    if (items == null)
    {
      return null;
    }
    if (i < 0 || i >= items.length)
    {
      return null;
    }
    return items[i];
  }

}
