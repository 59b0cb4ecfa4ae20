/*
 * State marker for the allocation controller's history: a tree model, selected paths from the base
 * class, three combo indices and its own tracking set.
 */
package com.zendeno.frontend.views.heapwalker.state;

import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class ViewSettings extends TreeModelStateBase {
  /**
   * Created empty with the marker and never replaced; callers fill it through getSettings.
   */
  private TrackingSet settings = new TrackingSet();

  private ThreadTreeModel selection;
  /**
   * The controller stores the mode, aggregation and filter combo indices here, in that order.
   */
  private int firstIndex;
  private int secondIndex;
  private int thirdIndex;

  public TrackingSet getSettings() {
    return settings;
  }

  public ThreadTreeModel getSelection() {
    return selection;
  }

  public void setSelection(ThreadTreeModel selection) {
    this.selection = selection;
  }

  public int getFirstIndex() {
    return firstIndex;
  }

  public void setFirstIndex(int firstIndex) {
    this.firstIndex = firstIndex;
  }

  public int getSecondIndex() {
    return secondIndex;
  }

  public void setSecondIndex(int secondIndex) {
    this.secondIndex = secondIndex;
  }

  public int getThirdIndex() {
    return thirdIndex;
  }

  public void setThirdIndex(int thirdIndex) {
    this.thirdIndex = thirdIndex;
  }
}
