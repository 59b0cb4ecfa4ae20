/*
 * Hot spot table model whose rows are TreeNodeInfo objects: the primary delta drives the
 * difference column and its bars, and the fallback delta drives the base column. Before the
 * inherited filtering, each row's label is refreshed with a flag. The flag is set when the
 * settings always show signatures, or when another row names a method with the same class and
 * method name. The tree's aggregation level is passed along with it.
 */
package com.zendeno.frontend.treeview.hotspot;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.f.b.aggregation.TreeNodeInfo;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.table.TableView;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class HotSpotTableModel extends SpotTableModel {

  protected HotSpotTableModel(HotSpotController controller) {
    super(controller);
  }

  @Override
  public ValueDelta getDifferenceValue(HotSpotItem object) {
    return ((TreeNodeInfo) object).getPrimaryDelta();
  }

  public HotSpotController getHotSpotController() {
    return (HotSpotController) super.getView();
  }

  @Override
  public ValueDelta mergeColumn(HotSpotItem object) {
    return ((TreeNodeInfo) object).getFallbackDelta();
  }

  @Override
  protected ArrayList<?> filterRows(ArrayList<?> list) {
    // Every row is relabelled, including rows the inherited filter later hides, and each check
    // scans the whole list, so the work grows with the square of the row count.
    boolean as = getHotSpotController().getSettings().getAlwaysShowSignature();
    AggregationLevel l = getHotSpotController().getTree().getAggregationLevel();
    for (Iterator<?> iterator = list.iterator(); iterator.hasNext();) {
      TreeNodeInfo o = (TreeNodeInfo) iterator.next();
      o.updateLabel(as || hasSameMethod(o, list), true, l);
    }
    return super.filterRows(list);
  }

  @Override
  protected String getHeaderTitle() {
    return "Hot spot";
  }

  @Override
  public String getTooltip(String column) {
    return getHotSpotController().getTooltip(column);
  }

  @Override
  public HotSpotViewBase getView() {
    return getHotSpotController();
  }

  @Override
  public TableView getOwner() {
    return getHotSpotController();
  }

  // True if another row refers to a method with the same class and method name
  private boolean hasSameMethod(TreeNodeInfo o, ArrayList<?> list) {
    MethodInfo2 m1 = o.getContext().getMethodInfo(o.getNode());
    // Rows without method info or class data never count as duplicates, neither as the row being
    // checked nor as another row.
    if (m1 == null) {
      return false;
    }
    ClassData c1 = m1.getClassData();
    if (c1 == null) {
      return false;
    }
    for (Iterator<?> iterator = list.iterator(); iterator.hasNext();) {
      TreeNodeInfo t = (TreeNodeInfo) iterator.next();
      // The identity comparison skips only this row itself.
      if (o == t) {
        continue;
      }
      MethodInfo2 m2 = t.getContext().getMethodInfo(t.getNode());
      if (m2 == null) {
        continue;
      }
      ClassData c2 = m2.getClassData();
      if (c2 == null) {
        continue;
      }
      if (c2.getClassName().equals(c1.getClassName())) {
        if (m2.getMethodName().equals(m1.getMethodName())) {
          return true;
        }
      }
    }
    return false;
  }
}
