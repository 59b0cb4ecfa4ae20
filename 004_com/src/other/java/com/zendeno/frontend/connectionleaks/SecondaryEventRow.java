/*
 * Tree-table row for a secondary event, differing from EventRow only in its "secondaryEvent" style
 * key.
 */
package com.zendeno.frontend.connectionleaks;

import com.zendeno.agent.probe.events.SecondaryEvent;

public class SecondaryEventRow extends EventRow
{
   public SecondaryEventRow(SecondaryEvent p_event, ConnectionGridModel p_parentModel)
   {
      super(p_event, p_parentModel);
   }


   @Override
   public String getStyleKey()
   {
      return "secondaryEvent";
   }
}
