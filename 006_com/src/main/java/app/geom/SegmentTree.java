/*
 * Reports which stored intervals overlap a query, using a balanced tree over the sorted, distinct
 * endpoint values given at construction. Inner nodes split at a median and keep, in both byLow and
 * byHigh, the intervals whose walk from the root stopped there, all of which contain that median.
 * Leaves have null lists, which is how traversal recognizes them. findOverlaps scans each node on
 * its path and uses the freeNodes stack to resume right subtrees it deferred.
 */
package app.geom;

import app.linked.ChainList;
import app.linked.Cursor2;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Interval tree built over a fixed set of interval endpoints. Each node keeps the intervals that
 * contain its median, sorted by lower and by upper end, so that all stored intervals overlapping a
 * query interval can be reported.
 */
class SegmentTree implements IntervalSet {
  private TreeNode2                root;
  private int                      nodeCount;
  private int                      idCounter;
  private int                      maxOverlap;
  /**
   * Sentinels have infinite ends, so the scans in findOverlaps fail their test on reaching one and
   * need no bounds check.
   */
  private static final Interval2   positiveInfinitySentinel
  = new Interval2(Double.POSITIVE_INFINITY,
                  Double.POSITIVE_INFINITY, null, -1);
  private static final Interval2   negativeInfinitySentinel
  = new Interval2(Double.NEGATIVE_INFINITY,
                  Double.NEGATIVE_INFINITY, null, -1);
  private static final ProbeBase         lowComparator
  = new ProbeBase(true);
  private static final ProbeBase         highComparator
  = new ProbeBase(false);
  private NodeStack                freeNodes;
  
  public SegmentTree() {
    root      = null;
    freeNodes = null;
    nodeCount = 0;
    idCounter = -1;
    maxOverlap = 0;
  }
  
  /**
   * Collects both ends of each element's interval into a TreeSet, which drops duplicates and sorts
   * ascending; with no elements the root stays null.
   */
  public SegmentTree(ChainList pointList) {
    TreeSet values = new TreeSet();
    Cursor2 c = pointList.newCursor();
    while (c.hasCurrent()) {
      IntervalSource source = (IntervalSource)c.current();
      Interval2 i = source.getInterval();
      values.add(new Double(i.low));
      values.add(new Double(i.high));
      c.advance();
    }
    double[] verts = new double[values.size()];
    Iterator i = values.iterator();
    int a = 0;
    while (a < verts.length) {
      verts[a] = ((Double)i.next()).doubleValue();
      ++a;
    }
    values = null;
    System.gc();
    nodeCount  = 0;
    idCounter  = 0;
    maxOverlap = 0;
    freeNodes  = new NodeStack();
    if (verts.length == 0) {
      root = null;
      verts = null;
      System.gc();
      return;
    }
    root = new TreeNode2();
    buildTree(verts, 0, verts.length, root);
    verts = null;
    System.gc();
  }
  
  public SegmentTree(double[] verticies) {
    nodeCount  = 0;
    idCounter  = 0;
    maxOverlap = 0;
    freeNodes  = new NodeStack();
    if (verticies.length == 0) {
      root = null;
      return;
    }
    root = new TreeNode2();
    buildTree(verticies, 0, verticies.length, root);
  }

  /**
   * Halves the n values from start: for 1,2,3,4,5, mid is 2 and the median is (3+4)/2 = 3.5. The
   * left child takes 1,2,3 and the right takes 4,5, giving 2n-1 nodes with one value per leaf.
   */
  private void buildTree(double[] verticies, int start, int n, TreeNode2 t) {
    ++nodeCount;
    if (n == 1) {
      t.median = verticies[start];
      return;
    }
    else {
      int mid = start + (n-1) / 2;
      t.median = (verticies[mid] + verticies[mid + 1]) * 0.5;
      t.byLow = new SortedList(lowComparator);
      t.byHigh = new SortedList(highComparator);
      t.left = new TreeNode2();
      t.right = new TreeNode2();
      buildTree(verticies, start, (n+1) / 2, t.left);
      buildTree(verticies, mid + 1, n / 2, t.right);
    }
  }
  
  /**
   * Keeps -1, the no-argument constructor's value, unchanged; otherwise yields ids starting at 1.
   */
  private int nextId() {
    if (idCounter != -1)
      ++idCounter;
    return idCounter;
  }
  
  /**
   * maxOverlap counts the sentinel, so a node holding one interval records 2 and this reports 1.
   */
  public int getMaxOverlap() {
    return maxOverlap - 1;
  }
  
  public void insert(Interval2 interval) {
    TreeNode2 t = root;
    while(true) {
      final double m = t.median;
      if (interval.high < m)
        t = t.left;
      else if (interval.low > m)
        t = t.right;
      else {
        t.insertInterval(interval);
        break;
      }
    }
    if (t.byLow.size() == 1) {
      t.byLow.insertSorted(positiveInfinitySentinel);
      t.byHigh.insertSorted(negativeInfinitySentinel);
    }
    if (t.byLow.size() > maxOverlap)
      maxOverlap = t.byLow.size();
  }

  public void delete(Interval2 interval) {
    TreeNode2 t = root;
    while(true) {
      final double m = t.median;
      if (interval.high < m) {
        t = t.left;
      }
      else if (interval.low > m)
        t = t.right;
      else {
        t.removeInterval(interval);
        break;
      }
    }
    // Size 1 after a removal leaves only the sentinel, so both sentinels are dropped and the next
    // insert re-adds them.
    if (t.byLow.size() == 1) {
      int idx;
      idx = t.byLow.indexOf(positiveInfinitySentinel);
      if (idx >= 0)
        t.byLow.remove(idx);
      idx = t.byHigh.indexOf(negativeInfinitySentinel);
      if (idx >= 0)
        t.byHigh.remove(idx);
    }
  }
  
  public void findOverlaps(Interval2 interval, Visitor v) {
    final double low  = interval.low;
    final double high = interval.high;
    final Object data = interval.data;
    TreeNode2 t = root;
    while(true) {
      if (t == null) {
        if (freeNodes.isEmpty())
          break;
        else
          t = freeNodes.pop();
      }
      final double m = t.median;
      // Every interval here contains m, which exceeds high, so it overlaps exactly when its low is
      // at most high.
      if (high < m) {  // query lies left of the median
        if (t.byLow.size() > 0) {
          int a = 0;
          Interval2 i = (Interval2)t.byLow.get(a);
          while (high >= i.low) {
            v.visit(data, i.data);
            ++a;
            i = (Interval2)t.byLow.get(a);
          }
        }
        if (t.left.byLow != null)
          t = t.left;
        else
          t = null;
      }
      else if (low > m) { // query lies right of the median
        // Intervals here contain m, which is below low, so they overlap when their high reaches
        // low.
        if (t.byHigh.size() > 0) {
          int a = 0;
          Interval2 i = (Interval2)t.byHigh.get(a);
          while (low <= i.high) {
            v.visit(data, i.data);
            ++a;
            i = (Interval2)t.byHigh.get(a);
          }
        }
        if (t.right.byLow != null)
          t = t.right;
        else
          t = null;
      }
      else {     // query contains the median, so every interval stored here overlaps it
        // The loop stops one entry short, matching the single sentinel; an empty list gives a
        // bound of -1 and visits nothing.
        final SortedList list = t.byLow;
        int a = 0;
        while (a < list.size() - 1) {
          Interval2 i = (Interval2)list.get(a);
          v.visit(data, i.data);
          ++a;
        }
        if (t.right.byLow != null)
          freeNodes.push(t.right);
        if (t.left.byLow != null)
          t = t.left;
        else
          t = null;
      }
    }
  }

  /**
   * Writes a node record, plus an edge from the parent unless parentId is 0, then recurses with
   * fresh ids.
   */
  private void appendGraph(TreeNode2 compactNode, int id, int parentId, StringBuffer nodes,
      StringBuffer edges) {
    nodes.append("\tnode\n\t[\n\t\tid\t" + id + "\n" + "\t\tlabel\t\"" + compactNode.toString()
        + "\"\n" + "\t]\n");
    if (parentId != 0) {
      edges.append("\tedge\n\t[\n\t\tsource\t" + parentId + "\n" + "\t\ttarget\t" + id + "\n"
          + "\t\tlabel\t\"\"\n" + "\t]\n");
    }
    final int treeId = id;
    TreeNode2 t = compactNode.left;
    if (t != null) {
      appendGraph(t, nextId(), treeId, nodes, edges);
    }
    t = compactNode.right;
    if (t != null) {
      appendGraph(t, nextId(), treeId, nodes, edges);
    }
  }
}
