/*
 * Wrapped, unsortable column that shows each probe event's text as a string, with precision -1.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.ui.table.rows.ValueType;
import com.zendeno.frontend.controlobject.NestedView;

public class StringColumn extends BaseColumn
{
  private final boolean compact;

  public StringColumn( String eventMetaInfo, boolean compact )
  {
    super( eventMetaInfo );
    this.compact = compact;
    setWrapped( true );
    initialize();
  }

  @Override
  protected boolean isSortable()
  {
    return false;
  }

  @Override
  public Object getEventValue( ProbeEvent event )
  {
    return event.getText();
  }

  @Override
  public ValueType getCategory()
  {
    return ValueType.STRING;
  }

  @Override
  public int getPreferredWidth()
  {
    // The preferred width is taken from NestedView.getRowHeight for the compact setting given at
    // construction.
    return NestedView.getRowHeight( compact );
  }

  @Override
  protected int getPrecision()
  {
    return -1;
  }
}
