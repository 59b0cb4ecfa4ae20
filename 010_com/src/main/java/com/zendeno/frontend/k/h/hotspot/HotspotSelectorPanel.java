/*
 * Analysis panel that adds a drop-down of hotspot options, one per hotspot column of the event
 * source, and calls update whenever the selection changes. Each option's type follows the column
 * class: duration columns map to TIME, throughput columns to SIZE and all others to COUNT. COUNT
 * is also the type reported when nothing is selected. The table, the frontend context and the
 * enabled state all come from the event source.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.welneria.framework.gui.ListComboBox;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.views.common.analysis.AnalysisEntry;
import com.zendeno.frontend.views.common.analysis.AnalysisPanel;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.hotspot.columns.DurationHotspotColumn;
import com.zendeno.frontend.views.probes.hotspot.columns.ThroughputHotspotColumn;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListModel;

public abstract class HotspotSelectorPanel<M extends Enum<M>, K extends AnalysisEntry> extends AnalysisPanel<M, K>
{
  public static final String DROP_DOWN_NAME = "hotspotTypeDropDown";

  private ProbeTableView<?, ?> eventSource;

  private ListComboBox<HotspotOption> dropDown;

  public HotspotSelectorPanel( ProbeTableView<?, ?> eventSource )
  {
    // Set before init(), since populateDropDown reads eventSource if init builds the components.
    this.eventSource = eventSource;
    init();
  }

  public ProbeTableView<?, ?> getEventSource()
  {
    return eventSource;
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();

    dropDown = new ListComboBox<>();
    dropDown.setName( DROP_DOWN_NAME );
    populateDropDown();
  }

  @Override
  protected void addListeners()
  {
    super.addListeners();

    dropDown.addActionListener( e -> update() );
  }

  private void populateDropDown()
  {
    DefaultComboBoxModel<HotspotOption> model = new DefaultComboBoxModel<>();
    for( ColumnDefinition column : eventSource.getHotspotColumns() )
    {
      // The label is the localized hot-spots text formatted with the column's title.
      String label = ProbeMessages.getString( "calculate.hot.spots.0", new Object[]{ column.getTitle() } );
      // The accessor is a reference to the column's getLongValue, so choosing this option reads
      // values directly from that column.
      model.addElement( new HotspotOption( label, hotspotTypeOf( column ), column::getLongValue ) );
    }
    dropDown.setModel( model );
    // The drop-down is shown only when there is a real choice, that is at least two options; with
    // zero or one option it stays hidden.
    dropDown.setVisible( model.getSize() > 1 );
  }

  private StatisticsUnit hotspotTypeOf( ColumnDefinition<ProbeEvent> column )
  {
    if( column instanceof DurationHotspotColumn )
      return StatisticsUnit.TIME;
    if( column instanceof ThroughputHotspotColumn )
      return StatisticsUnit.SIZE;

    return StatisticsUnit.COUNT;
  }

  @Override
  protected void addTo( JPanel panel )
  {
    super.addTo( panel );
    panel.add( dropDown, "" );
  }

  @Override
  protected boolean isEnabledFor()
  {
    return eventSource.isDataAvailable();
  }

  @Override
  protected JTable getTable()
  {
    return eventSource.getTable();
  }

  @Override
  protected Frontend getContext()
  {
    return eventSource.getFrontend();
  }

  @Override
  protected ListModel<Object> getListModel()
  {
    return null;
  }

  public HotspotOption getSelectedOption()
  {
    // Returns null when nothing is selected, for example when the model is empty.
    return (HotspotOption) dropDown.getSelectedItem();
  }

  public StatisticsUnit getSelectedType()
  {
    HotspotOption selectedOption = getSelectedOption();
    if( null != selectedOption )
      return selectedOption.getType();

    return StatisticsUnit.COUNT;
  }
}
