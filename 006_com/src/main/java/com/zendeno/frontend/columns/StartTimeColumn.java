/*
 * Column whose cell value is the event itself, so StartTimeRenderer can show either a start time
 * or, for secondary events, the probe and type that produced it. The context and probe settings
 * held here are read by the renderer.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.events.SecondaryEventRow;

import javax.swing.Icon;

public class StartTimeColumn extends BaseColumn {

  /**
   * Loaded once and shared by every renderer for secondary event rows.
   */
  static final Icon annotationIcon = FrontendUtil.loadImage("annotation_16.png");

  FrontendFrame context;
  ProbeSettings probeDefinition;

  public StartTimeColumn(FrontendFrame context, ProbeSettings probeDefinition) {
    super("Start Time");
    this.context = context;
    this.probeDefinition = probeDefinition;
    // Called explicitly, with shouldInit returning false, after context and probeDefinition are
    // assigned, since the renderer reads both.
    init();
  }

  /**
   * Returns its argument unchanged; the renderer needs the whole event, not just the start time.
   */
  public BaseProbeEvent identity(BaseProbeEvent evt) {
    return evt;
  }

  @Override
  protected HighlightTableCellRenderer createRenderer() {
    return new StartTimeRenderer(this);
  }

  @Override
  protected boolean shouldInit() {
    return false;
  }

  @Override
  public int getDefaultWidth() {
    return 180;
  }

  @Override
  protected ColumnType getCellType() {
    return ColumnType.CUSTOM;
  }

  @Override
  protected int getMaxRows() {
    return 2;
  }

  @Override
  public String getTooltip(TableModelAdapter model) {
    // Secondary event rows show the probe and its event type here, so they export it as probeType.
    if (model instanceof SecondaryEventRow) {
      return "probeType";
    } else {
      return "startTime";
    }
  }

  @Override
  public Object getCellValue(Object item) {
    return identity((BaseProbeEvent)item);
  }

  
}
