/*
 * Tree panel for the CPU call-tree comparison, built around a CallTreeComparison model. It
 * measures its values in time and opens a call-tree comparison settings dialog. It reads its
 * settings from the current application session on each call and does not store them itself.
 */
package com.zendeno.frontend.comparison.calltree;

import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.calltree.node.ProfileTreePanel;
import com.zendeno.frontend.session.AppServices;
import com.zendeno.frontend.settings.AbstractCallTreeComparisonDialog;
import com.zendeno.frontend.settings.CallTreeComparisonSettingsDialog;
import com.zendeno.frontend.settings.CpuCalltreeSettings;
import com.zendeno.frontend.settings.DifferenceSettings;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.tables.MeasureUnit;

public class ComparisonTableModel extends ProfileTreePanel {
    public ComparisonTableModel(AbstractTabbedView<ComparisonWindow> section, CallTreeComparison model) {
        super(section, model);
    }

    public MeasureUnit getType() {
        return MeasureUnit.TIME;
    }

    protected AbstractCallTreeComparisonDialog createSettings() {
        return new CallTreeComparisonSettingsDialog(getOwnerWindow());
    }

    public CpuCalltreeSettings getSettings() {
        return AppServices.getInstance().getSession().getCpuSettings();
    }

    /**
     * Returns the same CpuCalltreeSettings object as getSettings, so the difference display
     * options and the time scale that CallTreeDiffNode reads come from one place.
     */
    public DifferenceSettings getDisplaySettings() {
        return getSettings();
    }
}
