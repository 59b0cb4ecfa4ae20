/*
 * Header column for a transposed view: every row shows the same localized value label, whatever
 * the event, under a localized header title.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.ui.table.rows.ValueType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class TransposedHeaderColumn extends BaseColumn
{
  public TransposedHeaderColumn()
  {
    super( ProbeMessages.getString( "transposed.header.column" ) );
  }

  @Override
  public Object getEventValue( ProbeEvent event )
  {
    return ProbeMessages.getString( "value.column" );
  }

  @Override
  public ValueType getCategory()
  {
    return ValueType.STRING;
  }
}
