/*
 * Table column that shows, for each probe event, the count held in one statistics structure,
 * chosen by the index kept in ProbeColumn. The boxed and primitive accessors both go through
 * countOf, so getValue and getLongValue report the same number for an event.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.ui.table.rows.ValueType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class CountColumn extends ProbeColumn
{
  public CountColumn( int structureIndex, String structureLabel )
  {
    super( structureIndex, structureLabel, ProbeMessages.getString( "count.column" ) );
  }

  public Long getCountObject( ProbeEvent event )
  {
    return countOf( event );
  }

  public long getCountValue( ProbeEvent event )
  {
    return countOf( event );
  }

  private long countOf( ProbeEvent event )
  {
    return getStructure( event ).getCount();
  }

  @Override
  public ValueType getCategory()
  {
    return ValueType.INTEGER_NUMBER;
  }

  @Override
  public long getLongValue( Object event )
  {
    return getCountValue( (ProbeEvent) event );
  }

  @Override
  public Object getValue( Object event )
  {
    return getCountObject( (ProbeEvent) event );
  }
}
