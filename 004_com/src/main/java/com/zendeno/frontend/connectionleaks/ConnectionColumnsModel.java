/*
 * Defines the columns of the connection leak table. It adds the base columns, then the opened-at
 * time as the default descending sort, then open-since and type. Last come description, thread and
 * one column per attribute, taken from the first special event metadata.
 */
package com.zendeno.frontend.connectionleaks;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.EventWriteContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.j.g.e.columns.OpenSinceColumn;
import com.zendeno.frontend.j.g.e.columns.StartTimeColumn;
import com.zendeno.frontend.j.g.e.columns.TypeColumn;
import com.zendeno.frontend.windows.display.table.EventColumn;

import java.util.List;

public class ConnectionColumnsModel extends ConnectionGridModel
{
   public ConnectionColumnsModel(ConnectionLeaksView p_leakView, ProbeDescriptor p_sessionData)
   {
      super(p_leakView, p_sessionData);
   }


   @Override
   protected void createColumns(List<EventColumn<ProbeEvent>> columns)
   {
      super.createColumns(columns);

      ProbeDescriptor sessionData = getSessionData();
      MainWindow frame = (MainWindow) getLeakView().getWindow();

      columns.add(new StartTimeColumn(FrontendMessages.getMessage("opened.at.column"), frame, sessionData).
         defaultSort(true).descending(true));
      columns.add(new OpenSinceColumn());
      columns.add(new TypeColumn(sessionData));

      // The first special event metadata entry must be an EventWriteContext, which supplies the
      // attribute columns.
      addRows(columns, frame, sessionData.getAgentProbe(),
         (EventWriteContext) sessionData.getAgentProbe().getSpecialEventMetaData().get(0));
   }


   /**
    * Events count as the same when equalsEvent says so, not only when they are the identical
    * object as in the base class.
    */
   @Override
   public boolean isSameEvent(ProbeEvent event1, ProbeEvent event2)
   {
      return event1.equalsEvent(event2);
   }
}
