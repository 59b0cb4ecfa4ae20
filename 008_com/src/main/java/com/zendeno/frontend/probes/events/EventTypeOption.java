/*
 * Pairs a display name with a numeric event type id for the type selector; toString supplies the
 * name shown.
 */
package com.zendeno.frontend.probes.events;

import com.zendeno.frontend.filter.FilterItem;

public class EventTypeOption implements FilterItem
{
  private String name;
  private int typeId;

  EventTypeOption(String name, int typeId)
  {
    this.name = name;
    this.typeId = typeId;
  }

  public int getTypeId()
  {
    return typeId;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
