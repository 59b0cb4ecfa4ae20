/*
 * Shows when each garbage collection started, in microseconds, as a custom-typed column drawn by a
 * time renderer built from the owning view's frontend context. The column cannot be filtered, has
 * a preferred width of 150 and uses the alignment value 2.
 */
package com.zendeno.frontend.gc.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.gcview.GcView;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class StartTimeColumn extends GcColumn
{
  private final GcView view;

  public StartTimeColumn(GcView view)
  {
    super(FrontendMessages.getMessage("start.time.column"));
    this.view = view;
    // the renderer needs the view, so it is set up only after the field is assigned
    initRenderer();
  }

  @Override
  public boolean isFilterable()
  {
    return false;
  }

  @Override
  public Object getValue(GarbageCollection gc)
  {
    // Raw microsecond value; how it is displayed is left entirely to the renderer built below.
    return gc.getStartTimeMicros();
  }

  @Override
  public ColumnType getType()
  {
    return ColumnType.CUSTOM;
  }

  @Override
  protected SearchCellRenderer createDefaultRenderer()
  {
    // The MICROSECONDS resolution matches the unit of the values returned by getValue; the four
    // true flags are passed to TimeRenderer unchanged.
    return new TimeRenderer((FrontendContext) view.getFrontendContext(), true, true, true, true,
        DurationFormat.Resolution.MICROSECONDS);
  }

  @Override
  public int getPreferredWidth()
  {
    return 150;
  }

  @Override
  protected int getHorizontalAlignment()
  {
    return 2;
  }

}
