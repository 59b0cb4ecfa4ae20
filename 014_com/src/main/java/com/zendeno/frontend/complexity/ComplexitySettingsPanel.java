/*
 * Builds a menu that offers the chart's delete, export and restore actions, in that order. The
 * chart is stored before initialize() is called, since populate reads it.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.widgets.MenuBase;

public class ComplexitySettingsPanel extends MenuBase
{
    private ComplexityChart chart;

    public ComplexitySettingsPanel(ComplexityChart chart) {
        this.chart = chart;
        initialize();
    }

    @Override
    protected void populate(MenuBuilder menu) {
        menu.add(chart.getDeleteAction(), MenuBuilder.NORMAL);
        menu.add(chart.getExportAction(), MenuBuilder.NORMAL);
        menu.add(chart.getRestoreAction(), MenuBuilder.NORMAL);
    }
}
