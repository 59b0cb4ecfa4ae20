/*
 * Filter panel for a probe events view. It offers the probe's event kinds as choices and shows a
 * cap-warning event table, an auto-update info label and a reload button below the filter. The
 * choices feed a ChoiceSelection that runs the given callback. The info label and reload button
 * are visible only when aggregation is off and the session is not a snapshot; the button reloads
 * the events view.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.ui.table.ChoiceSelection;
import com.zendeno.frontend.ui.table.rows.hotspots.HotspotViewContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.controlobject.CapWarningPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

public class ProbeEventsPanel extends ProbeFilter
{
  private static final ThemedSvgIcon INFO_ICON = Icons.load( "info.svg" ).derive( ComponentSetup.ACCENT );
  private static final ThemedSvgIcon RELOAD_ICON = Icons.load( "reload.svg" );

  private JLabel infoLabel;
  private CapWarningPanel eventTable;
  private JButton reloadButton;

  public ProbeEventsPanel( ProbeEventsView probePanel )
  {
    super( probePanel );
  }

  public void setReloadEnabled( boolean enabled )
  {
    // reloadButton is created in createComponents, so calling this before the components exist
    // throws NullPointerException.
    reloadButton.setEnabled( enabled );
  }

  public void updateVisibility( boolean aggregationEnabled )
  {
    // Example: with aggregation off in a live session both are shown; turning aggregation on, or
    // opening a snapshot, hides both.
    boolean visible = !aggregationEnabled && !( (Frontend) getPanel().getFrontend() ).getSession().isSnapshot();
    reloadButton.setVisible( visible );
    infoLabel.setVisible( visible );
  }

  @Override
  public String getKey()
  {
    // Includes the probe's name, so the key differs for each probe.
    return "probe_events_" + getProbeSettings().getName();
  }

  protected ProbeEventsView getPanel()
  {
    return (ProbeEventsView) super.getContainer();
  }

  @Override
  public String getTitle()
  {
    return ProbeMessages.getString( "events.show.label" );
  }

  @Override
  protected ChoiceSelection<ProbeEventOption> createUpdater( Runnable runnable )
  {
    return new ChoiceSelection<>( buildEventOptions(), runnable );
  }

  private ProbeEventOption[] buildEventOptions()
  {
    ProbeDefinition probe = getProbeSettings().getDefinition();

    List<ProbeEventOption> optionList = new ArrayList<>();
    // Open and close entries are offered only for probes with a control-object view that also have
    // open/close events, and they take ids 1 and 2.
    if( probe.isControlObjectView() )
    {
      if( probe.hasOpenCloseEvents() )
      {
        optionList.add( new ProbeEventOption( probe.getEventMetaData().getOpenEventName(), 1 ) );
        optionList.add( new ProbeEventOption( probe.getEventMetaData().getCloseEventName(), 2 ) );
      }
    }

    String[] eventTypes = probe.getEventMetaData().getEventNames();
    for( int i = 0; i < eventTypes.length; i++ )
    {
      // Ordinary event names take ids from 10 upward by position, so the third name gets 12, which
      // keeps them apart from the open and close ids 1 and 2.
      optionList.add( new ProbeEventOption( eventTypes[ i ], 10 + i ) );
    }

    return optionList.toArray( new ProbeEventOption[0] );
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    eventTable = new CapWarningPanel( (Frontend) getPanel().getFrontend(), false );
    infoLabel = new JLabel( ProbeMessages.getString( "events.auto.update.info.label" ) );
    infoLabel.setIcon( INFO_ICON );
    reloadButton = new JButton( ProbeMessages.getString( "update.with.new.events.action" ), RELOAD_ICON );
  }

  @Override
  protected void addListeners()
  {
    super.addListeners();

    reloadButton.addActionListener( e -> getPanel().reload( false ) );
  }

  @Override
  protected void layoutComponents()
  {
    super.layoutComponents();

    // The event table spans the full row; the info label and reload button then share one split
    // row beneath it.
    add( eventTable, "spanx, wrap unrel" );
    add( infoLabel, "spanx, split" );
    add( reloadButton, "wrap unrel" );
  }

  public void setTableVisible( boolean visible )
  {
    eventTable.setVisible( visible );
  }

  @Override
  protected ProbeTableView getContainer()
  {
    return getPanel();
  }

  @Override
  protected HotspotViewContainer getView()
  {
    return getPanel();
  }
}
