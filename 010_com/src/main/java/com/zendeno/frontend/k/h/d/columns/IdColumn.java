/*
 * Pinned column that shows each probe event's id, typed as ID, with a preferred width of 80 and
 * the alignment value 2.
 */
package com.zendeno.frontend.k.h.d.columns;

import com.zendeno.core.probes.ProbeEvent;
import com.zendeno.frontend.ui.table.rows.ValueType;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

public class IdColumn extends BaseColumn
{
  public IdColumn()
  {
    super( CommonViewsMessages.getString( "id.column" ) );
  }

  @Override
  public Object getEventValue( ProbeEvent event )
  {
    return event.getId();
  }

  @Override
  public ValueType getCategory()
  {
    return ValueType.ID;
  }

  @Override
  public int getPreferredWidth()
  {
    return 80;
  }

  @Override
  public int getAlignment()
  {
    return 2;
  }

  @Override
  public boolean isPinned()
  {
    return true;
  }
}
