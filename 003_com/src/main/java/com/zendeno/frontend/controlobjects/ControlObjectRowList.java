/*
 * Builds the columns for a table that shows one control object: an overview row, one data row per
 * additional data entry flagged as detail, and an event meta row when the probe defines at least
 * one event meta name. The constructor assigns config before calling initialize(), since
 * collectColumns dereferences it. It then sets a one-element list as the only source row.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.agent.probe.structures.AdditionalControlObjectData;
import com.zendeno.core.probes.ControlObject;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.grid.ColumnTableModel;
import com.zendeno.frontend.probeview.SessionProbeConfig;
import com.zendeno.frontend.views.probeview.controlobjects.columns.ControlObjectDataRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.EventMetaRow;
import com.zendeno.frontend.views.probeview.controlobjects.columns.OverviewRow;

import java.util.ArrayList;
import java.util.List;

public class ControlObjectRowList extends ColumnTableModel<ControlObject>
{
  /**
   * Configuration to browse.
   */
  private SessionProbeConfig config;

  /**
   * Constructor for a list that shows a single control object.
   * 
   * @param view the view filling the table
   * @param config configuration for the control object
   * @param object the control object to display
   */
  public ControlObjectRowList(ControlObjectsView view, SessionProbeConfig config, ControlObject object)
  {
    super(view);
    this.config = config;
    initialize();
    List<ControlObject> objects = new ArrayList<>();
    objects.add(object);
    setSourceRows(objects);
  }

  @Override
  protected boolean needsInit()
  {
    return false;
  }

  @Override
  protected void collectColumns(List<ColumnDefinition<ControlObject>> columns)
  {
    columns.add(new OverviewRow());

    ProbeHandle handle = config.getProbeHandle();
    // eventIndex counts every additional data entry, not just detail ones, so each row keeps its
    // position in the full list; entries [plain, detail] give the detail row index 1.
    int eventIndex = 0;
    for (AdditionalControlObjectData classData: handle.getAdditionalControlObjectData())
    {
      if (classData.isDetail())
        columns.add(new ControlObjectDataRow(eventIndex, classData));
      eventIndex++;
    }

    // The event meta row is added only when the handle reports at least one name.
    if (handle.getEventMetaData().getNames().length > 0)
      columns.add(new EventMetaRow(handle));
  }

  @Override
  public String getTitle()
  {
    return "";
  }

}
