/*
 * Column for an event's type id, drawn by EventTypeRenderer with a color, a name and an icon. The
 * constructor builds one ProbeStatus per custom type name of the agent probe, and the renderer
 * reads this types array and the probe settings straight from the column's fields.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.core.telemetry.ColorPalette;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.i.f.probeview.ProbeStatus;
import com.zendeno.frontend.events.SecondaryEventRow;

import java.awt.Color;

public class EventTypeColumn extends BaseColumn {

  ProbeStatus[] types;
  ProbeSettings probeDefinition;

  public EventTypeColumn(ProbeSettings probeDefinition) {
    super("Event Type");
    this.probeDefinition = probeDefinition;
    Probe3 probe = probeDefinition.getAgentProbe();
    String[] customTypeNames = probe.getCustomTypeNames();
    int[] colors = probe.getCustomColors();
    types = new ProbeStatus[customTypeNames.length];
    // Custom colors may be fewer than names: with three names and one color, type 0 uses that
    // color and types 1 and 2 take palette colors 1 and 2.
    for (int i = 0; i < types.length; i++) {
      Color col;
      if (colors.length > i) {
        // The int is taken as packed RGB, with full opacity.
        col = new Color(colors[i]);
      } else {
        col = ColorPalette.getColor(i);
      }
      types[i] = new ProbeStatus(customTypeNames[i], col, i);
    }
  }

  public Integer getEventType(BaseProbeEvent evt) {
    return evt.getType();
  }

  @Override
  public int getDefaultWidth() {
    return 150;
  }

  @Override
  protected int getMaxRows() {
    return 2;
  }

  @Override
  protected ColumnType getCellType() {
    return ColumnType.CUSTOM;
  }

  @Override
  protected HighlightTableCellRenderer createRenderer() {
    return new EventTypeRenderer(this);
  }

  @Override
  public String getTooltip(TableModelAdapter model) {
    // No attribute for secondary event rows, whose type is exported with the start time column.
    if (model instanceof SecondaryEventRow) {
      return null;
    } else {
      return "eventType";
    }
  }

  @Override
  public Object getCellValue(Object item) {
    return getEventType((BaseProbeEvent)item);
  }

  
}
