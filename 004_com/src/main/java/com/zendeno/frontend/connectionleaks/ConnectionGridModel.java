/*
 * Base table model for the leak views. It keeps the probe descriptor and builds its columns during
 * construction. Events are filtered by the state chosen in the ConsolidationPanel before the base
 * filter runs, and rows of secondary events span two columns. Owner view and context are both the
 * leak view, reached through the base class's owner.
 */
package com.zendeno.frontend.connectionleaks;

import com.jidesoft.grid.CellSpan;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.events.SecondaryEvent;
import com.zendeno.agent.probe.structures.AttributeDescriptor;
import com.zendeno.agent.probe.structures.EventWriteContext;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.views.probe.base.ProbeView;
import com.zendeno.frontend.j.g.e.columns.AdditionalDataColumn;
import com.zendeno.frontend.j.g.e.columns.DescriptionColumn;
import com.zendeno.frontend.j.g.e.columns.ThreadColumn;
import com.zendeno.frontend.windows.display.table.EventColumn;
import com.zendeno.frontend.windows.display.table.EventTableModel;
import com.zendeno.frontend.windows.display.table.TableContext;
import com.zendeno.frontend.windows.display.table.TableView;

import java.util.List;

public abstract class ConnectionGridModel extends EventTableModel
{
   private ProbeDescriptor sessionData;
   /**
    * One shared span, one row high and two columns wide, starting at column 0. getCellSpanAt moves
    * its row and returns the same object each time, so a caller must use it before asking for the
    * next cell.
    */
   private CellSpan cellSpan = new CellSpan(0, 0, 1, 2);


   public ConnectionGridModel(AbstractLeakView<?, ?> p_leakView, ProbeDescriptor p_sessionData)
   {
      super(p_leakView);
      // Set before initColumns, because the subclasses' createColumns read getSessionData during
      // construction.
      sessionData = p_sessionData;
      initColumns();
   }


   @Override
   protected boolean isSortingEnabled()
   {
      return false;
   }


   public ProbeDescriptor getSessionData()
   {
      return sessionData;
   }


   public AbstractLeakView<?, ?> getLeakView()
   {
      return (AbstractLeakView<?, ?>) super.getOwnerView();
   }


   /**
    * Column order is description, then thread unless the probe puts it last, then one column per
    * attribute indexed from 0, then thread if last. With two attributes and thread not last, the
    * result is description, thread, attribute 0, attribute 1.
    */
   protected void addRows(List<EventColumn<ProbeEvent>> columns, MainWindow frame, ProbeMetaData2 metaData,
                          EventWriteContext eventMetaData)
   {
      columns.add(filterable(new DescriptionColumn()));
      if (!metaData.showThreadLast())
         columns.add(filterable(new ThreadColumn(frame)));

      int i = 0;
      for (AttributeDescriptor metaCallback : eventMetaData.getAttributes())
      {
         AdditionalDataColumn column = new AdditionalDataColumn(metaCallback, i++);
         if (ProbeView.isFilterable(metaCallback))
            filterable(column);
         columns.add(column);
      }
      if (metaData.showThreadLast())
         columns.add(filterable(new ThreadColumn(frame)));
   }


   protected ProbeEvent toProbeEvent(Object value)
   {
      return (ProbeEvent) value;
   }


   protected ProbeEvent applyCountFilter(ProbeEvent value)
   {
      // Option value 0 keeps every event; any other value keeps only events whose state equals it,
      // so 11 drops an event in state 10. Kept events still pass through the base filter.
      int targetCount = ((ConsolidationPanel) getLeakView().getFilterPanel()).getSelectedOption().getValue();
      if (targetCount > 0 && value.getState() != targetCount)
         return null;
      return (ProbeEvent) super.filter(value);
   }


   @Override
   protected boolean usesCellSpans()
   {
      return true;
   }


   // rows of secondary events span the first two columns
   @Override
   public CellSpan getCellSpanAt(int rowIndex, int columnIndex)
   {
      // Only column 0 can start a span. The row is looked up in the view's tree table, so rowIndex
      // is a table row index; null means no span.
      if (columnIndex == 0)
      {
         EventRow eventRow = (EventRow) getLeakView().getTreeTable().getRowAt(rowIndex);
         ProbeEvent event = eventRow.getEvent();
         if (event instanceof SecondaryEvent)
         {
            cellSpan.setRow(rowIndex);
            return cellSpan;
         }
      }
      return null;
   }


   @Override
   public boolean isCellSpanOn()
   {
      return true;
   }


   public boolean isSameEvent(ProbeEvent event1, ProbeEvent event2)
   {
      return event1 == event2;
   }


   @Override
   protected Object filter(Object value)
   {
      return applyCountFilter((ProbeEvent) value);
   }


   @Override
   public TableView getOwnerView()
   {
      return getLeakView();
   }


   @Override
   public TableContext getContext()
   {
      return getLeakView();
   }


   @Override
   protected Object convert(Object value)
   {
      return toProbeEvent(value);
   }
}
