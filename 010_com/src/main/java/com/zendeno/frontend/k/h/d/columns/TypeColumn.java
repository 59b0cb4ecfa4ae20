/*
 * Column that names each probe event's type by looking up its type index in the type names of the
 * probe definition's event metadata.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.table.rows.ValueType;

public class TypeColumn extends BaseColumn
{
  private ProbeDefinition eventMeta;

  public TypeColumn( ProbeDefinition eventMeta )
  {
    super( FrontendMessages.getString( "type.column" ) );
    this.eventMeta = eventMeta;
  }

  @Override
  public boolean isFilterable()
  {
    return false;
  }

  @Override
  public Object getEventValue( ProbeEvent event )
  {
    String[] types = eventMeta.getEventMetaData().getTypeNames();
    int eventIndex = event.getTypeIndex();
    // An index outside 0 to length-1, including a negative one, yields "<unknown>" and not an
    // ArrayIndexOutOfBoundsException; for example, index 3 with two type names.
    if( eventIndex >= 0 && eventIndex < types.length )
      return types[ eventIndex ];
    return "<unknown>";
  }

  @Override
  public ValueType getCategory()
  {
    return ValueType.STRING;
  }

  @Override
  protected int getPreferredWidth()
  {
    return 150;
  }

  @Override
  protected int getPrecision()
  {
    return 3;
  }

}
