/*
 * Placeholder whose button runs the given refreshTask; unlike the probe-disabled panel, it uses
 * the default alignment and leaves the button enabled.
 */
package com.zendeno.frontend.probe;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.statistics.CalculatePanel;

public class RecordDisabledPanel extends CalculatePanel<FrontendFrame> {
  public RecordDisabledPanel(DetailView frontend, ButtonSpec refreshTask) {
    super(frontend, refreshTask, com.zendeno.frontend.probes2.ProbeMessages.getString("press.record.data.label", new Object[]{"*"}));
  }
}
