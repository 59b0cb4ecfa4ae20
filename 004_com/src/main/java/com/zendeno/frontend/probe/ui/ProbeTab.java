/*
 * Sets out what every probe tab provides so that ProbeContainerPanel can refresh it, activate it,
 * apply settings and agent state to it, and show it. getProbeView supplies the DockableView that
 * becomes the tab's card and that receives attach, detach and show calls.
 */
package com.zendeno.frontend.probe.ui;

import com.zendeno.core.config.probes.ProbeEntries;
import com.zendeno.core.util.ProgressMonitor;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.display.base.ExportView;

import java.util.Properties;

public interface ProbeTab {
    void refresh();

    void setActive(boolean active);

    void applySettings(ProgressMonitor progressMonitor);

    void applyInitialSettings(ProgressMonitor progressMonitor);

    ExportView getDetailSource();

    boolean loadProperties(Properties props);

    void applyAgentState(ProbeEntries.Entry trackingMode, boolean active);

    DockableView<MainWindow> getProbeView();
}
