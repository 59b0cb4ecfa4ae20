/*
 * Places the nodes of a tree built from a graph onto a row and column grid. It measures each tree
 * node's row-item and edge-item hierarchies, sizes grid slots to fit them, and gives the graph a
 * grid constraint for each cell through data providers. applyLayout first turns off auto-sizing on
 * top-level group nodes, then builds the tree and runs the grid pass. refreshLayout reverses this:
 * it writes the grid sizes back into item extents, restores the data providers it replaced, and
 * turns auto-sizing back on. The fields carry state from the layout phase to the refresh phase, so
 * applyLayout must run before refreshLayout.
 */
package app.sort;

import app.curve.segment.NodeInfo;
import app.curve.segment.Rank;
import app.curve.segment.RoutingGraph;
import app.curve.segment.SpringState;
import app.geom.Bounds;
import app.layout3.Graph;
import app.layout3.NodeRealizer;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.tree.GraphEditorHelper;
import graph.transform.ArrayUtil;
import graph.transform.NumberUtil;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeLayout
{
  /**
   * Tree from ProbeBase.create; null when no layout is active, which makes clearLayout do nothing.
   */
  private ProbeBase tree;
  /**
   * Graph node map from each cell to its cell range or SpringState; it is published under
   * ROW_GRID_KEY and disposed in releaseGrids.
   */
  private TypedStore cellConstraints;
  /**
   * Provider registered under COLUMN_GRID_KEY before layoutGrid replaced it; releaseGrids puts it
   * back.
   */
  private DataProvider savedColumnGrid;
  private DataProvider savedRowGrid;
  /**
   * Maps each measured item to a GroupingFeature holding its grid slot and its leading and
   * trailing offsets; releaseGrids trims these offsets and adjustNode and adjustSubtree read them.
   */
  private Map nodeOffsets;
  private boolean horizontal = true;
  private RoutingGraph gridLayout;
  /**
   * Per tree node, the Constraint measured over its row items; released in releaseGrids.
   */
  private Map outgoingMetrics;
  private Map incomingMetrics;
  /**
   * When false, layoutGrid stacks one band of rows per tree node under shared columns; when true,
   * the grid is transposed.
   */
  private boolean mirrored;
  /**
   * Read only in layoutGrid, where it orders the first pass that assigns each tree node its band.
   */
  private boolean sortNodes = false;
  /**
   * Margin of the gap slot before every band except the first, and before the terminal connector
   * slot.
   */
  private double spacing = 30.0D;
  /**
   * NodeItems whose auto-sizing collectCollapsedCells switched off, so that restoreCollapsedCells
   * re-enables only those.
   */
  private HashSet pendingCells;
  
  public boolean isSortNodes() {
    return sortNodes;
  }

  public void setSortNodes(boolean sort) {
    this.sortNodes = sort;
  }

  public double getSpacing() {
    return spacing;
  }
  
  public void setSpacing(double space) {
    spacing = space;
  }
  
  public boolean isMirrored() {
    return mirrored;
  }

  /**
   * Read when layoutGrid and releaseGrids run, so it must not change between applyLayout and
   * refreshLayout.
   */
  public void setMirrored(boolean mirrored) {
    this.mirrored = mirrored;
  }
  
  public boolean isHorizontal() {
    return horizontal;
  }
  
  /**
   * Chooses full extent rather than plain extent when placeSiblings and placeChildren size a slot.
   */
  public void setHorizontal(boolean horizontal) {
    this.horizontal = horizontal;
  }

  /**
   * Auto-sizing is turned off before the tree is built and measured; refreshLayout turns it back
   * on.
   */
  public void applyLayout(Graph graph) {
    collectCollapsedCells(graph);

    buildTree(graph);
  }


  /**
   * Walks the children from getChildren(null). Only group nodes whose realizer is an auto-sizing
   * NodeItem are switched off and recorded; each call replaces the earlier set.
   */
  public void collectCollapsedCells(Graph graph) {
    int b = NodeItem.flag;
    pendingCells = new HashSet();
    GraphEditorHelper helper = graph.getController();
    NodeCursor cursor = helper.getChildren(null);
    while (cursor.ok()) {
      Node3 node = cursor.node();
      if (helper.isGroupNode(node)) {
        NodeRealizer realizer = lookupCell(graph, node);
        if ((realizer instanceof NodeItem)) {
          NodeItem nodeItem = (NodeItem)realizer;
          if (nodeItem.isAutoSizing()) {
            nodeItem.setAutoSizing(false);
            pendingCells.add(nodeItem);
          }
        }
      }
      cursor.next();
      if (b != 0) break;
    }
  }

  /**
   * When ProbeBase.create returns null, no grid is built and tree stays null, so a later
   * clearLayout does nothing.
   */
  public void buildTree(Graph graph) {
    tree = ProbeBase.create(graph);
    if (tree != null) {
      layoutGrid(graph);
    }
  }

  /**
   * Runs in two passes. The first measures every tree node and gives it a band of grid indices.
   * The second sizes the slots, records a cell for each node and each of its leaf children, and
   * then publishes the grid and the constraints on the graph.
   */
  private void layoutGrid(Graph graph) {
    int c = NodeItem.flag;
    // 将单元格约束设置存储在属性中
    this.cellConstraints = graph.createNodeMap();
    this.nodeOffsets = new HashMap();
    this.outgoingMetrics = new HashMap();
    this.incomingMetrics = new HashMap();
    // Tree node to the first grid index of its band.
    Map node_cuc = new HashMap();
    boolean hor = !isMirrored();
    int count = 0; // number of tree nodes
    // In the stacked case sh sums the incoming leaf counts and sw keeps the largest outgoing leaf
    // count; the transposed case swaps these roles.
    int sh = 0;
    int sw = 0;
    int x = 0; // first grid index of the current node
    double ml = 0.0D; // largest leading extent
    double mr = 0.0D; // largest trailing extent
    List nodes_t = new ArrayList(this.tree.getNodes());
    if(this.sortNodes) Collections.sort(nodes_t,new Point3(hor,this.tree,graph));

    boolean interrupted = false;
    for (Iterator itr = nodes_t.iterator(); itr.hasNext(); ) {
      Flags node = (Flags)itr.next();
      // 存储此节点的大小信息
      Constraint outgoingMetric = new Constraint();
      // Outgoing metrics come from row items through a BatchHolder and incoming metrics from edge
      // items through a NodeData2; both probes start with no rectangle.
      EntityRecord outgoingProber = new BatchHolder(null, outgoingMetric);
      measureChildren(node.getRowItems(), outgoingProber, outgoingMetric);
      this.outgoingMetrics.put(node, outgoingMetric);
      // 收集此节点的输入信息
      Constraint incomingMetric = new Constraint();
      EntityRecord incomingProber = new NodeData2(null, incomingMetric);
      measureChildren(node.getEdgeItems(), incomingProber, incomingMetric);
      this.incomingMetrics.put(node, incomingMetric);
      count++;
      // 计算每个节点的大小
      Constraint metric;
      EntityRecord prober;
      // Band example, stacked case: three nodes with 2, 1 and 3 incoming leaves get x = 0, 5 and
      // 9, since each band takes leaves + 2 slots plus one gap slot. That gives sh = 6 and a row
      // count of 6 + 3*3 - 1 = 14, which covers indices 0 to 13.
      if (hor) {
        if(sw<outgoingMetric.leaves.size()) sw = outgoingMetric.leaves.size();
        sh += incomingMetric.leaves.size();
        metric = incomingMetric;
        prober = outgoingProber;
        if(c != 0) {
          if(sh<incomingMetric.leaves.size()) sh = incomingMetric.leaves.size();
          sw += outgoingMetric.leaves.size();
          metric = outgoingMetric;
          prober = incomingProber;
        }
      } else {
        if(sh<incomingMetric.leaves.size()) sh = incomingMetric.leaves.size();
        sw += outgoingMetric.leaves.size();
        metric = outgoingMetric;
        prober = incomingProber;
      }
      node_cuc.put(node,new Integer(x));
      x += metric.leaves.size() + 3;
      
      Bounds bounds = node.getInsets();
      // ml and mr keep the largest leading and trailing extents, node insets included, over all
      // nodes; they become the margins of the outer slots 0 and sw + 1.
      if (ml < metric.leadingExtent + prober.getLeadingInset(bounds))
        ml = metric.leadingExtent + prober.getLeadingInset(bounds);
      if (mr < metric.trailingExtent + prober.getTrailingInset(bounds)) {
        mr = metric.trailingExtent + prober.getTrailingInset(bounds);
        if (c != 0) {
          interrupted = true;
          break;
        }
      }
    }
    
    if (hor && !interrupted) {
      // Columns 1 to sw hold leaves and columns 0 and sw + 1 are the outer margins; the rows hold
      // the stacked bands.
      this.gridLayout = new RoutingGraph(sw + 2, sh + 3 * count - 1);
      NodeInfo col = this.gridLayout.getColumn(0);
      col.setLeftMargin(ml);
      col.setEnabled(true);
      col = this.gridLayout.getColumn(sw + 1);
      col.setLeftMargin(mr);
      col.setEnabled(true);
    } else {
      if (!interrupted) {
        // 创建具有所需尺寸的基本网格
        this.gridLayout = new RoutingGraph(sw + 3 * count - 1, sh + 2);
      }
      Rank row = this.gridLayout.getRow(0);
      row.setMargin(ml);
      row.setEnabled(true);
      row = this.gridLayout.getRow(sh + 1);
      row.setMargin(mr);
      row.setEnabled(true);
    }

    // 将树转换为网格布局 
    List result = new ArrayList(this.tree.getNodes());
    // Band indices were fixed in the first pass through node_cuc, so this sort changes the order
    // of processing, not the band positions.
    NumberUtil.sort(result, new TreeView(this,hor));
    for (Iterator itr = result.iterator(); itr.hasNext(); ) {
      Flags node = (Flags)itr.next();
      int ic = (Integer)node_cuc.get(node);
      // The slot at ic - 1 is the gap before this band, so it gets the spacing margin; the band at
      // index 0 has no gap.
      if(ic > 0) {
        if(hor) {
          Rank row = this.gridLayout.getRow(ic - 1);
          row.setMargin(this.getSpacing());
          if(c != 0) {
            NodeInfo col = this.gridLayout.getColumn(ic-1);
            col.setLeftMargin(this.getSpacing());
          }
        }else {
          NodeInfo col = this.gridLayout.getColumn(ic-1);
          col.setLeftMargin(this.getSpacing());
        }
      }
      // 确定节点的一些测量值
      Node3 cell = this.tree.getCell(node);
      List children = new ArrayList();
      // Collects only leaf descendants of the node's cell, that is, non-group nodes and empty
      // groups.
      collectLeaves(GraphEditorHelper.getInstance(graph), cell, children);
      NodeRealizer realizer = graph.getRealizer(cell);
      Rectangle2D.Double rect = new Rectangle2D.Double(realizer.getX(), realizer.getY(), realizer
                                                             .getWidth(), realizer.getHeight());
      Constraint outgoingMetric = (Constraint)this.outgoingMetrics.get(node);
      Constraint incomingMetric = (Constraint)this.incomingMetrics.get(node);
      // 确定用于排列子节点的顺序
      NumberUtil.sort(children, new RouteBuffer(this, graph));
      // 放置此节点的直接子节点
      Map lefts = new HashMap();
      BatchHolder metricProber = new BatchHolder(rect, outgoingMetric);
      // lefts receives a NodeInfo column and prev receives a Rank row for each leaf child. In the
      // stacked case the columns come from placeSiblings, starting at shared column 0, and the
      // rows come from placeChildren inside this node's band at ic.
      if(hor) {
          placeSiblings(metricProber, new NodeData(this.gridLayout), node.getInsets().top
                  + incomingMetric.leadingExtent, children, lefts, graph);
          if(c != 0) placeChildren(metricProber, new NodeData(this.gridLayout), node, ic,
                  children, incomingMetric, lefts, graph);
      }else {
          placeChildren(metricProber, new NodeData(this.gridLayout), node, ic,
                  children, incomingMetric, lefts, graph);
      }

      NumberUtil.sort(children, new ProbeSettings(this, graph));
      Map prev = new HashMap();
      NodeData2 metricStore = new NodeData2(rect, incomingMetric);
      
      if(hor) {
          placeChildren(metricStore, new LayoutContext(this.gridLayout), node
                  , ic, children, outgoingMetric, prev, graph);
          if(c != 0) placeSiblings(metricStore, new LayoutContext(this.gridLayout), node.getInsets().left
                  + outgoingMetric.leadingExtent, children, prev, graph);
      }else {
          placeSiblings(metricStore, new LayoutContext(this.gridLayout), node.getInsets().left
                  + outgoingMetric.leadingExtent, children, prev, graph);
      }
      
      //设置节点的矩形区域
      if(hor) {
        // Stacked case: the node's cell spans every column and its own band. For example, ic = 5
        // with one incoming leaf gives rows 5 to 7.
        this.cellConstraints.setObject(cell, this.gridLayout.createCellRange(0, ic,
                  sw + 1,ic + incomingMetric.leaves.size() + 1));
        if(c != 0) this.cellConstraints.setObject(cell, this.gridLayout.createCellRange(ic, 0,
                  ic + outgoingMetric.leaves.size() + 1,sh + 1));
      }else {
        this.cellConstraints.setObject(cell, this.gridLayout.createCellRange(ic, 0,
                  ic + outgoingMetric.leaves.size() + 1,sh + 1));
      }
      // 确定每个子级的布局约束
      for (Iterator cellIter = children.iterator(); cellIter.hasNext(); ) {
        Node3 cur = (Node3)cellIter.next();
        // Each leaf child's cell is the crossing of the column and the row that the two placement
        // passes assigned to it.
        SpringState constraint = this.gridLayout.createCell((NodeInfo)lefts.get(cur),
                                                     (Rank)prev.get(cur));
        this.cellConstraints.setObject(cur, constraint);
        if(c != 0) return;
      }
    }

    // 设置从块到附加边的连接
    if (!this.tree.getAttached().isEmpty()) {
      // 将终端节点层次约束设置为直接覆盖所有附加边
      SpringState connector;
      // A spacing slot and a connector slot are appended after the grid, and every attached item
      // shares the single connector cell at index 1 across the other axis.
      if(hor) {
        // 为扇出线的空格留出空间
        NodeInfo col = this.gridLayout.addColumn();
        col.setLeftMargin(this.getSpacing());
        connector = this.gridLayout.createCell(this.gridLayout.addColumn(), this.gridLayout
                .getRow(1));
        for (Iterator attachedIter = this.tree.getAttached().iterator(); attachedIter
                .hasNext();) {
          this.cellConstraints.setObject(attachedIter.next(), connector);
          if(c != 0) return;
        }
      }else {
        Rank row = this.gridLayout.addRow();
        row.setMargin(this.getSpacing());
        connector = this.gridLayout.createCell(this.gridLayout.getColumn(1), this.gridLayout
                .addRow());
        for (Iterator attachedIter = this.tree.getAttached().iterator(); attachedIter
                .hasNext();) {
          this.cellConstraints.setObject(attachedIter.next(), connector);
          if(c != 0) return;
        }
      }
    }

    // 将单元格索引 <-> 网格索引映射分配给图形
    this.savedColumnGrid = graph.getDataProvider(RoutingGraph.COLUMN_GRID_KEY);
    graph.addDataProvider(RoutingGraph.COLUMN_GRID_KEY, ArrayUtil.asDataProvider(this.gridLayout));

    // 将网格布局设置为图形约束
    this.savedRowGrid = graph.getDataProvider(RoutingGraph.ROW_GRID_KEY);
    graph.addDataProvider(RoutingGraph.ROW_GRID_KEY, this.cellConstraints);
  }

  /**
   * Places items across slots that may be shared by several tree nodes, starting at slot 0. Each
   * item from the probe takes the next slot from 1 upward. Slot insets and minimum sizes are only
   * raised, never lowered, so the largest requirement wins. me is the running coordinate: it
   * starts at getStart, grows by each item's extent plus its label insets, and ends at getEnd.
   * Children whose coordinate falls inside an item's span are recorded against that item's slot in
   * results.
   */
  private void placeSiblings(EntityRecord spaceProbe, QueryHolder configStore,
                          double point, List children, Map results, Graph graph) {
    int b = NodeItem.flag;
    // 计算从父母矩阵到第一个孩子的距离
    double me = spaceProbe.getStart();

    Object exit = configStore.get(0);
    if(exit instanceof Rank) {
      Rank row = ((Rank) exit);
      row.setOffset(row.getMargin());
      row.setWeight(me);
      if(b != 0) {
        NodeInfo col = ((NodeInfo) exit);
        col.setOffset(col.getLeftMargin());
        col.setWeight(me);
      }
    }else {
      NodeInfo col = ((NodeInfo) exit);
      col.setOffset(col.getLeftMargin());
      col.setWeight(me);
    }
    
    //入度出度排序的序号
    int id = 0;
    //当前获取到第几条数据列
    int r = 1;
    // The point offset is added to me only for the first item; rmm is then set to zero.
    double rmm = point;
    Object last;
    boolean lastIsRank;
    Iterator iter = spaceProbe.getItems().iterator();
    while (true) {
      if (!iter.hasNext()) {
        last = configStore.get(r);
        lastIsRank = last instanceof Rank;
        break;
      }
      Object child = iter.next();
      exit = configStore.get(r);
      configStore.setEnabled(exit, true);
      //获取左右的坐标
      Bounds childBounds = spaceProbe.getInsets(child);
      double cmp = Math.max(spaceProbe.getLeadingInset(childBounds), 0.0D);
      double cmm = Math.max(spaceProbe.getTrailingInset(childBounds), 0.0D);
      //是否是横向或纵向 
      boolean isHorizontal = isHorizontal();
      if (b != 0) {
        last = iter;
        lastIsRank = isHorizontal;
        break;
      }
      double sw = Math.max(isHorizontal ?  spaceProbe.getFullExtent(child):spaceProbe.getExtent(child), cmp + cmm);
      // the last child does not cover the columns between it and the closing column
      if (!iter.hasNext()) {
        // The last item's size excludes the minimum sizes of the slots between it and the closing
        // slot, which already span that distance.
        for (int j = r + 1, k = configStore.size() - 1; j < k; ++j) {
          sw -= configStore.getMinSize(configStore.get(j));
        }
      }
      // the first child does not cover the opening column
      if (r == 1) {
        // The first item's size excludes the part of opening slot 0 beyond point; for example, a
        // minimum size of 40 and a point of 25 take 15 off.
        sw -= configStore.getMinSize(configStore.get(0)) - point;
      }
      double mp = cmp;
      double mm = cmm;
      // 如果存在与子项关联的标签,则通过标签框的边界框扩展父项范围
      Bounds insets = spaceProbe.getLabelInsets(child);
      if (insets != null) {
        double lmp = spaceProbe.getLeadingInset(insets);
        double lmm = spaceProbe.getTrailingInset(insets);
        mp += lmp;
        mm += lmm;
        sw += lmp + lmm;
        // Label insets go into nodeOffsets together with the slot, so that releaseGrids and
        // adjustNode can later subtract them from the slot size.
        nodeOffsets.put(child,new GroupingFeature(exit, lmp, lmm));
      } else {
        nodeOffsets.put(child, new GroupingFeature(exit, 0.0D, 0.0D));
      }
      if (configStore.getLeadingInset(exit) < mp) {
        configStore.setLeadingInset(exit, mp);
      }
      if (configStore.getTrailingInset(exit) < mm) {
        configStore.setTrailingInset(exit, mm);
      }
      if (configStore.getMinSize(exit) < sw) {
        configStore.setMinSize(exit, sw);
      }
      double old = me;
      if (iter.hasNext()) {
        // mp - cmp and mm - cmm are the label insets. With point 10, extent 50 and label insets 4
        // and 6, the first step moves me by 70.
        me +=  rmm + mp - cmp + spaceProbe.getExtent(child) + mm - cmm;
        rmm = 0;
      }
      else {
        me = spaceProbe.getEnd();
      }
      double recsize = spaceProbe.getExtent(child);
      if(exit instanceof Rank) {
        Rank rang = ((Rank) exit);
        rang.setOffset(recsize);
        // The weight is the coordinate where the item starts, ignoring its trailing label inset.
        rang.setWeight(me - recsize - mm+cmm);
      }else {
        NodeInfo col = ((NodeInfo) exit);
        col.setOffset(recsize);
        col.setWeight(me - recsize - mm+cmm);
      }
       
      int n = children.size();
      while (id < n) {
        Node3 cur = (Node3)children.get(id);
        double cc = spaceProbe.getCoordinate(graph, cur);
        // The first slot takes every child below me with no lower bound, and the last slot takes
        // every remaining child at or above old with no upper bound. When the probe has no items,
        // no child is assigned.
        if ((r == 1 || old <= cc) && (!iter.hasNext() || cc < me)) {
          results.put(cur, exit);
          ++id;
        } else {
          break;
        }
      }
      ++r;
    }
    // The closing slot, one past the last item, gets its own margin as offset and the final
    // coordinate as weight.
    if (lastIsRank) {
      Rank row = ((Rank) last);
      row.setOffset(row.getMargin());
      row.setWeight(me);
      if (b == 0) return;
    }
    NodeInfo col = ((NodeInfo) last);
    col.setOffset(col.getLeftMargin());
    col.setWeight(me);
  }

  /**
   * Works like placeSiblings but inside the node's band, starting at slot ic. The opening slot's
   * minimum size is the node's leading inset plus metric.leadingExtent, and the closing slot's
   * minimum size is metric.trailingExtent plus the trailing inset. Slot insets and sizes are
   * overwritten rather than raised, and the first and last items get no span correction.
   */
  private void placeChildren(EntityRecord spaceProbe, QueryHolder configStore2, Flags node,int ic
          , List children, Constraint metric
          , Map lefts, Graph graph) {
    int b = NodeItem.flag;
    double mp = spaceProbe.getLeadingInset(node.getInsets()) + metric.leadingExtent;
    double me = spaceProbe.getStart();
    Object exit = configStore2.get(ic);
    
    configStore2.setMinSize(exit, mp);
    configStore2.setEnabled(exit, true);
    
    if(exit instanceof Rank) {
      Rank row = ((Rank) exit);
      row.setOffset(mp);
      row.setWeight(me);
      if(b != 0) {
        NodeInfo col = ((NodeInfo) exit);
        col.setOffset(mp);
        col.setWeight(me);
      }
    }else {
      NodeInfo col = ((NodeInfo) exit);
      col.setOffset(mp);
      col.setWeight(me);
    }

    int id = 0;
    int r = ic + 1;
    Object last;
    Iterator iter = spaceProbe.getItems().iterator();
    while (true) {
      if (!iter.hasNext()) {
        last = configStore2.get(r);
        break;
      }
      Object child = iter.next();
      exit = configStore2.get(r);
      configStore2.setEnabled(exit, true);

      Bounds bounds = spaceProbe.getInsets(child);
      
      double cmp = Math.max(spaceProbe.getLeadingInset(bounds), 0.0D);
      double cmm = Math.max(spaceProbe.getTrailingInset(bounds), 0.0D);
      if (b != 0) {
        last = this;
        break;
      }
      //横向 获取子元素的宽     纵向 获取子元素的高     
      double sw =Math.max(isHorizontal() ?  spaceProbe.getFullExtent(child):spaceProbe.getExtent(child), cmp + cmm);
      double mp_ = cmp;
      double mm_ = cmm;
      // 如果存在与子项关联的标签,则通过标签框的边界框扩展父项范围
      Bounds insets = spaceProbe.getLabelInsets(child);
      if (insets != null) {
        double lmp = spaceProbe.getLeadingInset(insets);
        double lmm = spaceProbe.getTrailingInset(insets);
        mp_ += lmp;
        mm_ += lmm;
        sw += lmp + lmm;
        nodeOffsets.put(child, new GroupingFeature(
            exit, lmp, lmm));
      }else {
        nodeOffsets.put(child, new GroupingFeature(
            exit, 0.0D, 0.0D)); 
      }
      
      configStore2.setLeadingInset(exit, mp_);
      configStore2.setTrailingInset(exit, mm_);
      configStore2.setMinSize(exit, sw);
      
      double old = me;
      if (iter.hasNext()) {
        // As in placeSiblings, the opening size mp is added only on the first step and is then set
        // to zero.
        me += mp + mp_ - cmp + spaceProbe.getExtent(child) + mm_ - cmm;
        mp = 0;
      }
      else {
        me = spaceProbe.getEnd();
      }
      double recsize = spaceProbe.getExtent(child);
      if(exit instanceof Rank) {
        Rank row = ((Rank) exit);
        row.setOffset(recsize);
        row.setWeight(me - recsize - mm_+cmm);
      }else {
        NodeInfo col = ((NodeInfo) exit);
        col.setOffset(recsize);
        col.setWeight(me - recsize - mm_+cmm);
      }

      int n = children.size();
      while (id < n) {
        Node3 cur = (Node3) children.get(id);
        double cc = spaceProbe.getCoordinate(graph, cur);
        if ((r == ic + 1 || old <= cc) && (!iter.hasNext() || cc < me)) {
          lefts.put(cur, exit);
          ++id;
        } else {
          break;
        }
      }
      ++r;
    }
    // last is the slot after the final item, or slot ic + 1 when the probe has no items.
    double rm = metric.trailingExtent + spaceProbe.getTrailingInset(node.getInsets());
    configStore2.setMinSize(last, rm);
    configStore2.setEnabled(last, true);
    if(last instanceof Rank) {
      Rank row = ((Rank) last);
      row.setOffset(rm);
      row.setWeight(me);
      if (b == 0) return;
    }
    NodeInfo col = ((NodeInfo) last);
    col.setOffset(rm);
    col.setWeight(me);
  }

  /**
   * Depth-first in cursor order: non-group children and groups with no children are added, and
   * non-empty groups are searched instead of added.
   */
  private static void collectLeaves(GraphEditorHelper helper,
                                    Node3 cell, Collection store) {
    int b = NodeItem.flag;
    for (NodeCursor cursor = helper.getChildren(cell); cursor.ok(); ) {
      Node3 child = cursor.node();
      if ((!helper.isGroupNode(child))
              || (!helper.getChildren(child).ok())) {
        store.add(child);
      } else {
        collectLeaves(helper, child, store);
        if(b != 0) store.add(child);
      }
      cursor.next();
      if(b != 0)break;
    }
  }

  /**
   * Every item feeds the same Constraint, so its leaves list grows across the items. Because
   * measureNode overwrites the extents for each item, the largest values are tracked here and
   * written back at the end; an empty collection leaves both extents at zero.
   */
  private void measureChildren(Collection edge_s,
                               EntityRecord spaceProbe, Constraint metric) {
    int b = NodeItem.flag;
    // 应当取所有子绘制的最大一个
    double lmax = 0.0D;
    double rmax = 0.0D;
    for (Iterator iter = edge_s.iterator(); iter.hasNext(); ) {
      Object edge = iter.next();
      measureNode(edge, spaceProbe, metric);
      if (lmax < metric.leadingExtent)
        lmax = metric.leadingExtent;
      if (rmax < metric.trailingExtent) {
        rmax = metric.trailingExtent;
        if(b != 0)return;
      }
    }
    metric.leadingExtent = lmax;
    metric.trailingExtent = rmax;
  }

  /**
   * A leaf is appended to metric.leaves together with an offset built from the current leading and
   * trailing offsets. For a parent, the first child gets the parent's leading inset added to the
   * inherited leading offset, and the last child gets the trailing inset added to the trailing
   * offset; middle children get zero. A leaf's offsets therefore sum the insets of every ancestor
   * on the side where it is outermost.
   */
  private void measureNode(Object edge, EntityRecord spaceProbe,
                           Constraint metric) {
    int b = NodeItem.flag;
    Bounds bounds = spaceProbe.getInsets(edge);
    if (spaceProbe.getChildCount(edge) ==0) {
      metric.leaves.add(edge);
      metric.leafOffsets.put(edge, spaceProbe.createOffset(metric.leadingOffset, metric.trailingOffset));
      metric.leadingExtent = spaceProbe.getLeadingExtent(bounds);
      metric.trailingExtent = spaceProbe.getTrailingExtent(bounds);
      if(b == 0) return;
    }
    double rmax = 0.0D;
    double rmm = 0.0D;
    double x = metric.leadingOffset;
    double y = metric.trailingOffset;
    boolean enum_first = true;
    for (Iterator iter = spaceProbe.getChildren(edge).iterator(); iter
            .hasNext();) {
      Object next = iter.next();
      if(enum_first) {
        // For example, an inherited leading offset of 3 and a leading inset of 5 give the first
        // child an offset of 8.
        metric.leadingOffset = spaceProbe.getLeadingInset(bounds) + x;
        enum_first = false;
        if(b != 0) {
          metric.leadingOffset = 0;
        }
      }else {
        metric.leadingOffset = 0;
      }
      if(iter.hasNext()) {
        metric.trailingOffset = 0;
        if(b != 0) {
          metric.trailingOffset = spaceProbe.getTrailingInset(bounds) + y;
        }
      }else {
        metric.trailingOffset = spaceProbe.getTrailingInset(bounds) + y;
      }
      measureNode(next, spaceProbe, metric);
      if (rmax < metric.leadingExtent)
        rmax = metric.leadingExtent;
      if (rmm < metric.trailingExtent) {
        rmm = metric.trailingExtent;
        if(b != 0) {
          metric.trailingExtent = spaceProbe.getTrailingExtent(bounds) + rmm;
          return;
        }
      }
    }
    // The inherited offsets are restored so that siblings of this item measured later start from
    // the same values.
    metric.leadingOffset = x;
    metric.trailingOffset = y;

    // For example, a leading extent of 5 over children reaching at most 30 gives 35.
    metric.leadingExtent = spaceProbe.getLeadingExtent(bounds) + rmax;
    metric.trailingExtent = spaceProbe.getTrailingExtent(bounds) + rmm;
  }

  /**
   * The layout is cleared first, because releaseGrids reads tree and the grid fields that
   * clearLayout then resets.
   */
  public void refreshLayout(Graph graph) {
    clearLayout(graph);
    restoreCollapsedCells(graph);
  }

  /**
   * Does nothing to the items if nothing was collected, and leaves pendingCells null so that a
   * repeated call is harmless.
   */
  public void restoreCollapsedCells(Graph graph) {
    int b = NodeItem.flag;
    if (pendingCells != null) {
      for (Iterator iter = pendingCells.iterator(); iter.hasNext(); ) {
        NodeItem ni = (NodeItem)iter.next();
        ni.setAutoSizing(true);
        if(b == 0)continue;
        return;
      }
    }
    pendingCells = null;
  }

  /**
   * Because tree is set to null, a second call does nothing.
   */
  public void clearLayout(Graph graph) {
    if (tree != null) {
      releaseGrids(graph);
      tree = null;
    }
  }

  /**
   * Trims the label offsets of each node's outermost leaves when the NodeItem's minimum inset is
   * smaller than the outer slots give. It then writes the grid sizes back as item extents,
   * restores the data providers that layoutGrid replaced, and disposes the constraint map.
   */
  private void releaseGrids(Graph graph) {
    int b = NodeItem.flag;
    boolean hor = !isMirrored();
    // gap is the size of the opening slot 0 that sits before the first leaf.
    double gap = hor ? gridLayout.getColumn(0).getBottomMargin() : gridLayout.getRow(0).getSize();
    ChainList rcs = hor ? gridLayout.getColumns(): gridLayout.getRows();
    if (!tree.getAttached().isEmpty()) {
      // Terminal connections
      rcs.remove(rcs.size() - 1);
      rcs.remove(rcs.size() - 1);
    }
    boolean aborted = false;
    nodes:
    for (Iterator helper = tree.getNodes().iterator(); helper
            .hasNext();) {
      Flags graphStackNode = (Flags)helper.next();
      Node3 rc = tree.getCell(graphStackNode);

      // Top margin
      if(hor) {
        List outgoing = ((Constraint)this.outgoingMetrics
                .get(graphStackNode)).leaves;
        int p = outgoing.size();
        NodeItem item_ = findCell(graph, rc);
        double top = item_.getMinTopInset();
        // For example, a gap of 20 and a minimum top inset of 12 reduce the first leaf's leading
        // offset by 8.
        if (top < gap) {
          RowItem child = (RowItem)outgoing.get(0);
          GroupingFeature info = (GroupingFeature)nodeOffsets.get(child);
          nodeOffsets.put(child, new GroupingFeature(info.owner,
                  info.leading - gap + top, info.trailing));
        }
        ListCell cellStackNode = rcs.firstNode();
        // Skips slot 0 and the p leaf slots; the remaining slots make up the space after the last
        // leaf.
        for (int i = 0, j = p + 1; i < j; ++i) {
          cellStackNode = cellStackNode.succ();
          if(b != 0) continue nodes;
        }
        double height = 0.0D;
        while (cellStackNode != null) {
          height += ((NodeInfo)cellStackNode.getData()).getBottomMargin();
          cellStackNode = cellStackNode.succ();
          if(b != 0) continue nodes;
        }
        // Bottom margin
        double bottom = item_.getMinBottomInset();
        // When the NodeItem's bottom inset is smaller than that remaining space, the last leaf's
        // trailing offset is reduced by the difference.
        if (bottom < height) {
          RowItem child = (RowItem)outgoing.get(p - 1);
          GroupingFeature info = (GroupingFeature)nodeOffsets.get(child);
          nodeOffsets.put(child, new GroupingFeature(info.owner,
                  info.leading, info.trailing - height + bottom));
        }
      }else {
        List incoming = ((Constraint)this.incomingMetrics
                .get(graphStackNode)).leaves;
        int p = incoming.size();
        NodeItem item_ = findCell(graph, rc);
        double top = item_.getMinLeftInset();
        if (top < gap) {
          EdgeItem parent = (EdgeItem)incoming.get(0);
          GroupingFeature info = (GroupingFeature)nodeOffsets.get(parent);
          nodeOffsets.put(parent, new GroupingFeature(info.owner,
                  info.leading - gap + top, info.trailing));
        }
        ListCell cellStackNode = rcs.firstNode();
        for (int i = 0, j = p + 1; i < j; ++i) {
          cellStackNode = cellStackNode.succ();
          if(b != 0) continue nodes;
        }
        double width = 0.0D;
        while (cellStackNode != null) {
          width += ((Rank)cellStackNode.getData()).getSize();
          cellStackNode = cellStackNode.succ();
          if(b != 0) continue nodes;
        }
        double left = item_.getMinRightInset();
        if (left < width) {
          EdgeItem parent= (EdgeItem)incoming.get(p - 1);
          GroupingFeature data = (GroupingFeature)nodeOffsets.get(parent);
          nodeOffsets.put(parent, new GroupingFeature(data.owner,
                  data.leading, data.trailing - width + left));
        }
      }
      Iterator iter = graphStackNode.getRowItems().iterator();
      while (true) {
        if (!iter.hasNext()) {
          // After the row items are done, the same iterator variable is switched to the edge
          // items.
          iter = graphStackNode.getEdgeItems().iterator();
          break;
        }
        adjustNode((RowItem)iter.next());
        if(b != 0) break;
      }
      while (iter.hasNext()) {
        adjustSubtree((EdgeItem)iter.next());
        if(b != 0) {
          aborted = true;
          break nodes;
        }
      }
    }
    if (!aborted) {
      this.incomingMetrics = null;
      this.outgoingMetrics = null;

      // Remove layout from graph
      graph.removeDataProvider(RoutingGraph.COLUMN_GRID_KEY);
    }
    if (this.savedColumnGrid != null) {
      graph.addDataProvider(RoutingGraph.COLUMN_GRID_KEY, this.savedColumnGrid);
      this.savedColumnGrid = null;
    }
    graph.removeDataProvider(RoutingGraph.ROW_GRID_KEY);
    graph.disposeNodeMap(this.cellConstraints);
    this.cellConstraints = null;
    if (this.savedRowGrid != null) {
      graph.addDataProvider(RoutingGraph.ROW_GRID_KEY, this.savedRowGrid);
      this.savedRowGrid = null;
    }
  }

  /**
   * A leaf's extent is its column's bottom margin minus its two offsets; for example, 60 - 5 - 3 =
   * 52. A parent's extent is the sum of its children's extents plus its top and bottom insets.
   */
  private void adjustNode(RowItem item) {
    int b = NodeItem.flag;
    if (item.getChildCount() == 0) {
      GroupingFeature e = (GroupingFeature)nodeOffsets.get(item);
      item.setExtent(((NodeInfo)e.owner).getBottomMargin()
              - e.leading - e.trailing);
      if(b == 0)return;
    }
    double totalExtent = 0.0D;
    for (Iterator iter = item.getChildren().iterator(); iter
            .hasNext();) {
      RowItem child = (RowItem) iter
              .next();
      adjustNode(child);
      totalExtent += child.getExtent();
      if(b != 0) return;
    }
    item.setExtent(item.getInsets().top + totalExtent
            + item.getInsets().bottom);
  }

  /**
   * Works like adjustNode, using the row size for leaves and the left and right insets for
   * parents.
   */
  private void adjustSubtree(EdgeItem item) {
    int b = NodeItem.flag;
    if (item.getChildCount() == 0) {
      GroupingFeature e = (GroupingFeature)nodeOffsets.get(item);
      item.setExtent(((Rank)e.owner).getSize() - e.leading - e.trailing);
      if(b == 0)return;
    }
    double totalExtent = 0.0D;
    for (Iterator iter = item.getChildren().iterator(); iter
            .hasNext();) {
      EdgeItem child = (EdgeItem)iter.next();
      adjustSubtree(child);
      totalExtent += child.getExtent();
      if(b != 0) return;
    }
    item.setExtent(item.getInsets().left + totalExtent
            + item.getInsets().right);
  }

  private static NodeItem findCell(Graph graph, Node3 cell) {
    return (NodeItem)lookupCell(graph, cell);
  }

  /**
   * Delegates to NodePlacer.getCellOwner; findCell casts the result to NodeItem.
   */
  private static NodeRealizer lookupCell(Graph graph, Node3 cell) {
    return NodePlacer.getCellOwner(graph, cell);
  }

  static NodeRealizer getCellBounds(Graph graph, Node3 cell) {
    return lookupCell(graph, cell);
  }

  /**
   * These metric maps are null before layoutGrid runs and after releaseGrids finishes.
   */
  static Map getOutgoingMetrics(TreeLayout instance){
    return instance.outgoingMetrics;
  }

  static Map getIncomingMetrics(TreeLayout instance){
    return instance.incomingMetrics;
  }

}
