/*
 * Configures the axis settings dialog for the main window's chart settings and calls init() from
 * its constructor.
 */
package com.zendeno.frontend.views.settings;

import com.zendeno.frontend.MainWindow;
import com.zendeno.view.settings.ChartViewSettings;

public class GraphSettingsDialog extends AxisSettingsDialog<MainWindow> {
    public GraphSettingsDialog(MainWindow window) {
        super(window);
        init();
    }

    @Override
    public String getSettingsKey() {
        // It returns null as the key, unlike the sibling dialogs, which return string constants.
        return null;
    }

    @Override
    protected ChartViewSettings getViewSettings() {
        return getWindow().getSettings2().getChartSettings();
    }

    @Override
    protected String getViewName() {
        return "";
    }

}
