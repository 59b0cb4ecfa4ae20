/*
 * Tree model for profiler views that holds a fresh empty root, the call tree source and three long
 * settings. ProfilerTreeTable reads scale, start and end, divided by getDivisor, to configure its
 * value bar renderer when a model is installed. Defaults are all zero, the time unit, divisor 1
 * and non-cumulative; subclasses override these hooks.
 */
package com.zendeno.frontend.calltree.payload;

import com.zendeno.frontend.views.ProfileContext;
import com.zendeno.frontend.statistics.view.StatisticsUnit;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ProfilerTreeModel<F extends ProfileContext> extends DefaultTreeModel {
  private long scale = 0;
  private long start = 0;
  private long end = 0;

  private CallTreeSource<F> source;

  public ProfilerTreeModel(CallTreeSource<F> source) {
    super(new DefaultMutableTreeNode());

    this.source = source;
  }

  public CallTreeSource<F> getSource() {
    return source;
  }

  public long getScale() {
    return scale;
  }

  public void setScale(long scale) {
    this.scale = scale;
  }

  public long getStart() {
    return start;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public long getEnd() {
    return end;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  public void copyFrom(ProfilerTreeModel other) {
    // Copies only scale, start and end; the source and the tree contents stay unchanged.
    scale = other.scale;
    start = other.start;
    end = other.end;
  }

  public StatisticsUnit getDefaultUnit() {
    return StatisticsUnit.TIME;
  }

  /**
   * Divisor applied to the scale, start and end values before they are handed to the bar renderer.
   */
  public int getDivisor() {
    return 1;
  }

  /**
   * Read once when the table creates its value renderer.
   */
  public boolean isCumulative() {
    return false;
  }
}
