/*
 * Orders call tree nodes by the view's current sort column and direction. The column index maps to
 * name, total value, average or count, and the average column exists only when the view has a
 * duration column. The compare helpers rank larger values first, and a descending view flips the
 * sign of the result.
 */
package com.zendeno.frontend.calltree2;

import java.util.Comparator;

public class NodeComparator implements Comparator
{
  final AbstractCallTreeView view;

/**
 * Constructor
 */

public NodeComparator(AbstractCallTreeView callTreeView)
  {
  view = callTreeView;
  }

public int compareNodes(CallTreeNode node1, CallTreeNode node2)
  {
  // Stays 0 for a column outside the mapping, so such a sort treats all nodes as equal.
  int i = 0;
  int sumColumn;
  int avgColumn;
  int countColumn;

  // without a duration column there is no average column
  if( view.hasDurationColumn())
    {
    sumColumn = 1;
    avgColumn = 2;
    countColumn = 3;
    }
  else
    {
    sumColumn = 1;
    // -1 marks the average column as absent, which also moves the count to column 2.
    avgColumn = -1;
    countColumn = 2;
    }
    
    
  int column = view.getSortColumn();
  if (column == 0)
    {
    i = node1.getShortText().compareTo(node2.getShortText());
    }
  else if (column == sumColumn)
    {
    long value1 = node1.getCallNode().getValue();
    long value2 = node2.getCallNode().getValue();

    i = compareLongs(value1, value2);
    }
  else if (column == avgColumn)
    {
    int count1 = node1.getCallNode().getCount();
    int count2 = node2.getCallNode().getCount();

    long avg1 = node1.getCallNode().getValue();
    long avg2 = node2.getCallNode().getValue();

    // Zero counts keep the raw value as the average, as the renderer does; e.g. 900 over 3 calls
    // compares as 300.
    if (count1 != 0) avg1 /= count1;
    if (count2 != 0) avg2 /= count2;
      
    i = compareLongs(avg1, avg2);
    }
  else if (column == countColumn)
    {
    i = compareInts(node1.getCallNode().getCount(), node2.getCallNode().getCount());
    }

  int k = 1;
  if (view.isDescending())
    k = -1;

  return i * k;
  }

@Override
public boolean equals(Object obj)
  {
  // Only the same instance counts as equal.
  return obj == this;
  }

protected int compareFloats(float f1, float f2)
  {
  if (f1 > f2)
    return -1;
  else if (f1 < f2)
    return 1;
  else
    return 0;
  }

protected int compareInts(int i1, int i2)
  {
  if (i1 > i2)
    return -1;
  else if (i1 < i2)
    return 1;
  else
    return 0;
  }

protected int compareLongs(long l1, long l2)
  {
  // Larger first: a greater l1 gives -1, e.g. 7 against 3 gives -1.
  if (l1 > l2)
    return -1;
  else if (l1 < l2)
    return 1;
  else
    return 0;
  }

@Override
public int compare(Object obj, Object obj1)
  {
  return compareNodes((CallTreeNode) obj, (CallTreeNode) obj1);
  }
}
