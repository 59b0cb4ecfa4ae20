/*
 * Presents a HistoryEntry in the selector tree, sorted newest first. Its age label is recomputed
 * from the clock on every toString call, so labels change while the tree stays open.
 */
package com.zendeno.frontend.script.history;

import com.welneria.framework.gui.selector.ItemNode;
import com.welneria.framework.gui.selector.SelectorNode;

/**
 * Tree node for a single {@link HistoryEntry}, labeled with the age of the entry
 */
public class HistoryNode extends ItemNode
{
  public static final long ONE_MINUTE_MILLIS = 60000;
  public static final long ONE_HOUR_MILLIS = ONE_MINUTE_MILLIS * 60;
  public static final long ONE_DAY_MILLIS = ONE_HOUR_MILLIS * 24;
  /**
   * Months are counted as 30 days and years as 365 days.
   */
  public static final long ONE_MONTH_MILLIS = ONE_DAY_MILLIS * 30;
  public static final long ONE_YEAR_MILLIS = ONE_DAY_MILLIS * 365;

  private HistoryEntry entry;

  public HistoryNode(HistoryEntry entry)
  {
    this.entry = entry;
  }

  public HistoryEntry getEntry()
  {
    return entry;
  }

  // newest entries first
  @Override
  public int compareToNode(SelectorNode other)
  {
    // The arguments are swapped relative to ascending order, so the larger timestamp sorts first;
    // any other node type falls back to the base comparison.
    if (other instanceof HistoryNode)
      return Long.compare(((HistoryNode) other).getEntry().getTime(), entry.getTime());
    else
      return super.compareToNode(other);
  }

  @Override
  public String toString()
  {
    // Integer division truncates. For example, 90 minutes is 5,400,000 ms, which is past one hour
    // and below one day, giving "1 hours ago"; 45 days gives "1 months ago".
    long elapsed = System.currentTimeMillis() - entry.getTime();
    if (elapsed < ONE_MINUTE_MILLIS)
      return "Moments ago";
    else if (elapsed < ONE_HOUR_MILLIS)
      return elapsed / ONE_MINUTE_MILLIS + " minutes ago";
    else if (elapsed < ONE_DAY_MILLIS)
      return elapsed / ONE_HOUR_MILLIS + " hours ago";
    else if (elapsed < ONE_MONTH_MILLIS)
      return elapsed / ONE_DAY_MILLIS + " days ago";
    else if (elapsed < ONE_YEAR_MILLIS)
      return elapsed / ONE_MONTH_MILLIS + " months ago";
    else
      return elapsed / ONE_YEAR_MILLIS + " years ago";
  }

  @Override
  public Object getItem()
  {
    return getEntry();
  }

  @Override
  public int compareTo(Object o)
  {
    return compareToNode((SelectorNode)o);
  }
}
