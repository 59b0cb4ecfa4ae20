/*
 * Export entry for monitor usage statistics. Option listing, writing and output all go to the
 * owner's current view. Before that, validateSettings reads the "type" option, switches the owner
 * to the matching grouping and flushes pending session data.
 */
package com.zendeno.frontend.monitor.stats;

import com.zendeno.core.comm.command.MonitorType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ExportTarget;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SectionContainer;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

class MonitorStatisticsReport extends ExportView {
    final StatisticsView owner;

    private static final String TYPE_KEY="type";

    public MonitorStatisticsReport(final StatisticsView owner, SectionContainer frontend2) {
        super(frontend2);
        this.owner = owner;
        setPanelName(getDefaultFileName());
    }

    @Override
    public String getDefaultFileName() {
        return "MonitorUsageStatistics";
    }

    @Override
    protected void addFormatOption(List options) {
        // The current view's options go in first, and the entity type option is appended after them.
        owner.currentView.addFormatOption(options);
        options.add(new CliOption(TYPE_KEY,"monitors|threads|classes","Selects the entity for which the monitor statistics should be calculated. The default value is \"monitors\"."));
    }

    @Override
    protected boolean writeContent(PrintWriter stringWriter, File file) {
        return owner.currentView.writeContent(stringWriter, file);
    }

    @Override
    public boolean validateSettings(Properties prop, ReportFormat type) {
        String typeName = prop.getProperty(TYPE_KEY,null);
        MonitorType monitorType;
        // Matching ignores case: a missing type or "monitors" gives MONITORS, and "Threads" gives
        // THREADS.
        if (typeName==null||typeName.equalsIgnoreCase("monitors"))monitorType=MonitorType.MONITORS;
        else if (typeName.equalsIgnoreCase("threads"))monitorType=MonitorType.THREADS;
        else if (typeName.equalsIgnoreCase("classes"))monitorType=MonitorType.MONITOR_CLASSES;
        else{
            System.err.println("Could not find statistics type with name \"" + typeName + "\".");
            // Unknown names stop export with false before any grouping is changed.
            return false;
        }
        // The options dialog must exist before its selected group is set, and grouping is switched
        // before currentView is read for validation.
        owner.ensureOptionsDialog();
        owner.optionsDialog.setSelectedGroup(monitorType);
        owner.switchGrouping(monitorType);

        ((FrontendFrame)getSession()).getSessionControl().flushPendingData();
        return owner.currentView.validateSettings(prop, type);
    }

    @Override
    public File writeOutput(ExportTarget target) {
        return owner.currentView.writeOutput(target);
    }
}
