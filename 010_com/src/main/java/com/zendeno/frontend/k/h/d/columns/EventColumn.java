/*
 * Column for one field of a probe event's structure, reading the value at a fixed index of the
 * event. The field's text flag drives wrapping, precision and the timed flag, and a non-empty unit
 * is passed on to the base column.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.zendeno.agent.probe.structures.StructureField;
import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.ui.table.rows.ValueType;
import com.zendeno.frontend.controlobject.NestedView;

public class EventColumn extends BaseColumn
{
  private int index;
  private StructureField structure;

  public EventColumn( int index, StructureField eventColumn )
  {
    super( eventColumn.getName() );
    this.index = index;
    structure = eventColumn;
    setWrapped( eventColumn.isText() );

    // An empty unit string leaves the base column's unit as it is.
    if( !eventColumn.getUnit().isEmpty() )
      setUnit( eventColumn.getUnit() );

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
    return event.getValue( index );
  }

  @Override
  public ValueType getCategory()
  {
    return NestedView.toValueType( structure );
  }

  @Override
  protected int getPreferredWidth()
  {
    return 150;
  }

  @Override
  protected int getPrecision()
  {
    return structure.isText() ? -1 : 5;
  }

  @Override
  public boolean isTimed()
  {
    return structure.isText();
  }
}
