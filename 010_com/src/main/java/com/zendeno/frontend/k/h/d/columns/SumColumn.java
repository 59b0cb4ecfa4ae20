/*
 * Column that shows, for each probe event, the sum of one field in one statistics structure:
 * structureIndex picks the structure and columnIndex picks the field whose sum is read.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.ui.table.rows.ValueType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class SumColumn extends ProbeColumn
{
  private int index;

  public SumColumn( int structureIndex, String structureLabel, String columnLabel, int columnIndex )
  {
    // Example: column label "Bytes" becomes "Bytes" plus the localized sum label, and ProbeColumn
    // then puts the normalized structure label in front.
    super( structureIndex, structureLabel, columnLabel + " " + ProbeMessages.getString( "sum.column" ) );
    index = columnIndex;
  }

  public Long getSumObject( ProbeEvent event )
  {
    return getSum( event );
  }

  public long getSum( ProbeEvent event )
  {
    return getStructure( event ).getSum( index );
  }

  @Override
  public ValueType getCategory()
  {
    return ValueType.INTEGER_NUMBER;
  }

  @Override
  public long getLongValue( Object event )
  {
    return getSum( (ProbeEvent) event );
  }

  @Override
  public Object getValue( Object event )
  {
    return getSumObject( (ProbeEvent) event );
  }
}
