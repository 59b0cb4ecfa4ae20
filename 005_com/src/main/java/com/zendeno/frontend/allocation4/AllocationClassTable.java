/*
 * Table model for the classes allocated at one call stack, built on ClassStatsView and bound to an
 * AllocationClassesView that serves as its panel and table host. Rows are kept as sorted copies,
 * and a NameColumn labels the total row. The owner's summary panel decides which rows are filtered
 * out.
 */
package com.zendeno.frontend.allocation4;

import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.Context;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.difference.NameColumn;
import com.zendeno.frontend.table.bar.ClassStatsView;

public class AllocationClassTable extends ClassStatsView {

  public AllocationClassTable(AllocationClassesView owner) {
    super(owner);
  }

  public AllocationClassesView getOwnerView() {
    return (AllocationClassesView) super.getOwnerPanel();
  }

  @Override
  protected boolean isSortedCopy() {
    return true;
  }

  @Override
  public long getCountOf(Object rowObject) {
    return 0L;
  }

  @Override
  protected ColumnBase<Context> getTotalRowLabel() {
    return new NameColumn(this);
  }

  @Override
  protected boolean isFiltered(Context item) {
    // Every row must be a ClassData, because any other Context type fails this cast.
    ClassData data = (ClassData) item;
    // This call needs the owner's summary panel, which AllocationClassesView creates in
    // buildComponents.
    return getOwnerView().getSummaryPanel().isFiltered(data);
  }

  @Override
  public int getCutoffTotalRowLabel() {
    return 400;
  }

  @Override
  public int hasTotalLine() {
    return 200;
  }

  @Override
  public String getSortTitle() {
    return FrontendMessages.getString("classes.column");
  }

  @Override
  public BaseTablePanel getOwnerPanel() {
    return getOwnerView();
  }

  @Override
  public NestedTableHost getTableHost() {
    return getOwnerView();
  }
}
