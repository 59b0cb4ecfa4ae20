/*
 * Statistics provider for a call-tree node that carries an async flag and appends it to the base
 * details text. It builds CallTreeFilter panels from the inherited show-calls setting, using that
 * flag as the inversion.
 */
package com.zendeno.frontend.k.h.calltree;

import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.d.display.DetailView;
import com.zendeno.frontend.callstack.view.CallTreeStatisticsProvider;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.frontend.ui.stats.PanelContext;
import com.zendeno.frontend.ui.stats.StatsPanel;

public class CallTreeNodeInfo extends CallTreeStatisticsProvider {

  private boolean async;

  public CallTreeNodeInfo(NodeSource node, PanelContext view, TimeScale scale, boolean async) {
    super(node, view, scale);
    this.async = async;
  }

  @Override
  protected void appendDetails(StringBuilder sb) {
    super.appendDetails(sb);
    // The flag is appended as the text true or false, so providers that differ only in this flag
    // produce different details.
    sb.append(async);
  }

  @Override
  public StatsPanel createInfoRecord() {
    return new CallTreeFilter(isShowCalls(), async);
  }

  @Override
  public DetailView createSnapshot() {
    // Each snapshot is a fresh info-record panel.
    return createInfoRecord();
  }
}
