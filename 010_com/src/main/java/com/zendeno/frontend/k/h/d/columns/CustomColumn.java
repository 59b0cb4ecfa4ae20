/*
 * Abstract base for unsortable columns of the custom value type, whose cells are drawn by a time
 * renderer in milliseconds with precision 2 and a preferred width of 200.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.ui.table.TimeFormat;
import com.zendeno.frontend.ui.table.rows.ValueType;
import com.zendeno.frontend.views.renderers.TimeCellRenderer;

public abstract class CustomColumn extends BaseColumn
{
  private Frontend context;

  protected CustomColumn( String title, Frontend context )
  {
    super( title );
    // Assigned before initialize() so that createRenderer, which passes context to the renderer,
    // does not see null if initialization builds the renderer.
    this.context = context;
    initialize();
  }

  @Override
  protected QuickSearchCellRenderer createRenderer()
  {
    return new TimeCellRenderer( context, true, false, true, false, TimeFormat.Unit.MILLISECONDS );
  }

  @Override
  protected boolean isSortable()
  {
    return false;
  }

  @Override
  public int getPreferredWidth()
  {
    return 200;
  }

  @Override
  public ValueType getCategory()
  {
    return ValueType.CUSTOM;
  }

  @Override
  protected int getPrecision()
  {
    return 2;
  }
}
