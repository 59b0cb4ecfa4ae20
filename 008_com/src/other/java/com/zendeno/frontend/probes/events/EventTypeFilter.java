/*
 * Type selector for the events view: it offers event type options built from the probe's control
 * entry, keeps a history per probe, and on a change asks the view to refresh its rows.
 */
package com.zendeno.frontend.probes.events;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.frontend.table.ColumnFilterPanel;
import com.zendeno.frontend.probes.ProbeItem;
import com.sylanex.widgets.PreferredHistoryModel;

import java.util.ArrayList;
import java.util.List;

public class EventTypeFilter extends ColumnFilterPanel<EventTypeOption, BaseProbeEvent>
{
  public EventTypeFilter(EventsView view)
  {
    super(view);
  }

  @Override
  protected PreferredHistoryModel getHistoryModel()
  {
    // The key includes the probe item's key, so each probe keeps a separate history.
    return PreferredHistoryModel.getOrCreate("probe_events_" + getProbeItem().getKey());
  }

  @Override
  protected EventsView getView()
  {
    return (EventsView) super.getView();
  }

  @Override
  public String getItemName()
  {
    return "events";
  }

  private ProbeItem getProbeItem()
  {
    return getView().getContext().getProbeItem();
  }

  @Override
  protected EventTypeOption[] getItems()
  {
    PayloadEntry control = getProbeItem().getControl();
    List<EventTypeOption> types = new ArrayList<EventTypeOption>();
    // Ids match the check in EventTreeTable: 0 for all, 1 and 2 for open and close in control
    // object views, then 10 plus the index per custom name; with two custom names in such a view
    // the ids run 0, 1, 2, 10, 11.
    types.add(new EventTypeOption("All types", 0));
    if (control.isControlObjectView()) {
      types.add(new EventTypeOption(control.getOpenTypeName(), 1));
      types.add(new EventTypeOption(control.getCloseTypeName(), 2));
    }
    String[] customNames = control.getCustomTypeNames();
    for (int i = 0; i < customNames.length; i++) {
      types.add(new EventTypeOption(customNames[i], 10 + i));
    }
    return types.toArray(new EventTypeOption[types.size()]);
  }

  @Override
  protected void onItemChanged()
  {
    getView().clearSelection2();
  }
}
