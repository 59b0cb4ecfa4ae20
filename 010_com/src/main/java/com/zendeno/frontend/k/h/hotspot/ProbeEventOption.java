/*
 * Choice item that pairs an event label with the numeric id used to filter probe events; toString
 * supplies the label shown in choice lists.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.frontend.ui.table.ChoiceItem;

public class ProbeEventOption implements ChoiceItem
{
  private String label;
  private int id;

  ProbeEventOption( String label, int id )
  {
    this.label = label;
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  @Override
  public String toString()
  {
    return label;
  }
}
