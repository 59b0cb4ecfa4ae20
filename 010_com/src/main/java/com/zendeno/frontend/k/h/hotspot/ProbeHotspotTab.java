/*
 * Tree-table tab over probe events that builds its hotspot columns from the probe definition and
 * recalculates hotspots on each refresh. The owning ProbeEventsView serves as container, view
 * container, row model and selection model, so this tab keeps none of that state itself. The tab
 * is enabled only while the panel has probe data.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.agent.probe.events.MeasureType;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.rows.RowSelectionModel;
import com.zendeno.frontend.ui.table.rows.hotspots.HotspotRowModel;
import com.zendeno.frontend.ui.table.rows.hotspots.HotspotViewContainer;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.views.probes.hotspot.columns.ControlObjectHotspotColumn;
import com.zendeno.frontend.views.probes.hotspot.columns.DurationHotspotColumn;
import com.zendeno.frontend.views.probes.hotspot.columns.EventCountHotspotColumn;
import com.zendeno.frontend.views.probes.hotspot.columns.EventTypeHotspotColumn;
import com.zendeno.frontend.views.probes.hotspot.columns.ThroughputHotspotColumn;

import java.util.List;

public class ProbeHotspotTab extends ProbeTreeTableBase
{
  public ProbeHotspotTab( ProbeEventsView probePanel, ProbeDescriptor descriptor )
  {
    super( probePanel, descriptor );
  }

  public ProbeEventsView getProbePanel()
  {
    return (ProbeEventsView) super.getContainer();
  }

  @Override
  protected boolean allowsTimeSeries()
  {
    return false;
  }

  @Override
  public boolean isEnabled()
  {
    return getProbePanel().getProbeData() != null;
  }

  @Override
  protected void addHotspots( List<ColumnDefinition<ProbeEvent>> hotspots )
  {
    super.addHotspots( hotspots );

    ProbeDescriptor descriptor = getOwner();
    ProbeDefinition probe = descriptor.getDefinition();
    ProbeEventsView panel = getProbePanel();

    // Event count is always added, marked primary and default, and event type is always added
    // after it.
    hotspots.add( new EventCountHotspotColumn( descriptor, panel ).setPrimary( true ).setDefault( true ) );
    hotspots.add( new EventTypeHotspotColumn( descriptor, panel ) );

    // Duration is offered only for timed probes, throughput only when the probe measures
    // throughput, and the control-object column only for control-object views.
    if( !probe.isUntimed() )
      hotspots.add( new DurationHotspotColumn( panel ) );
    if( probe.getEventMetaData().getMeasureType() == MeasureType.THROUGHPUT )
      hotspots.add( new ThroughputHotspotColumn( panel ) );

    if( probe.isControlObjectView() )
      hotspots.add( new ControlObjectHotspotColumn( descriptor, panel ) );

    // Rows are populated after every hotspot column has been added, using the probe's event
    // metadata.
    populateRows( hotspots, descriptor.getDefinition().getEventMetaData() );
  }

  @Override
  public void refresh( List<? extends ProbeEvent> events )
  {
    // The base refresh runs first, so the hotspots are recomputed from the new events.
    super.refresh( events );
    updateHotspots();
  }

  @Override
  public String getHeaderLabel()
  {
    return FrontendMessages.getString( "events.column" );
  }

  @Override
  public ProbeTableView getContainer()
  {
    return getProbePanel();
  }

  @Override
  public HotspotViewContainer getContainerView()
  {
    return getProbePanel();
  }

  @Override
  public HotspotRowModel getRowModel()
  {
    return getProbePanel();
  }

  @Override
  public RowSelectionModel getSelectionModel()
  {
    return getProbePanel();
  }
}
