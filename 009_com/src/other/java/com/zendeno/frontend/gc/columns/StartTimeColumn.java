/*
 * Custom-typed column that shows each PhaseList's raw start time through a timestamp renderer,
 * with a default width of 150 and a row factor of 2.
 */
package com.zendeno.frontend.gc.columns;

import com.welneria.framework.gui.table.ColumnRenderer;
import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.result.view.TimeFormats;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.common.render.TimestampRenderer;
import com.zendeno.frontend.toplevel.probe.gc.phases.PhaseTabContext;

public class StartTimeColumn extends GcColumn {

  private final PhaseTabContext owner;

  public StartTimeColumn(PhaseTabContext owner) {
    super(Messages.getString("start.time.column"));
    this.owner = owner;
    // init runs only after owner is assigned, because createRenderer reads owner. shouldInit
    // returns false, leaving initialization to this explicit call.
    init();
  }

  @Override
  protected boolean shouldInit() {
    return false;
  }

  @Override
  public Object getValue(PhaseList phaseList) {
    return Long.valueOf(phaseList.getStartTime());
  }

  @Override
  public ColumnType getType() {
    return ColumnType.CUSTOM;
  }

  @Override
  protected ColumnRenderer createRenderer() {
    // The owner's frame is cast to MainFrame, so it must be one. The renderer formats at
    // microsecond precision.
    return new TimestampRenderer((MainFrame)this.owner.getFrame(), true, true, true, true, TimeFormats.Precision.MICROSECONDS);
  }

  @Override
  protected int getDefaultWidth() {
    return 150;
  }

  @Override
  protected int getRowFactor() {
    return 2;
  }
}
