/*
 * Table view of usage statistics for one MonitorType. The monitor's toString text feeds both the
 * table model and the item type name, and createModel returns the model built by createModel2.
 */
package com.zendeno.frontend.monitors;

import com.app.common.util.StringUtils;
import com.zendeno.core.comm.config.MonitorType;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.tables.TableView;
import com.zendeno.frontend.ui.common.views.meta.ViewDescriptor;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public class MonitorUsageView extends TableView {
    private String monitorName;
    private MonitorType monitor;

    public MonitorUsageView(MonitorViewContainer opener, ViewDescriptor openInfo, MonitorType monitor) {
        super(opener, openInfo);
        monitorName = monitor.toString();
        this.monitor = monitor;

        // Both fields are set before initView, so any overridden method it reaches, such as
        // createModel2, sees monitorName.
        initView();
    }

    public MonitorType getMonitor() {
        return monitor;
    }

    protected MonitorUsageTableModel createModel2() {
        return new MonitorUsageTableModel(this, monitorName);
    }

    public String getTitle() {
        return "MonitorUsageStatistics";
    }

    protected String getItemTypeName() {
        // The monitor text is lowercased before capitalize, so the item name does not keep the
        // toString casing.
        return StringUtils.capitalize(monitorName.toLowerCase());
    }

    protected void populateRows(List data) {
        super.populateRows(data);
    }

    protected synchronized boolean writeHtml(PrintWriter pw, File file) {
        return super.writeHtml(pw, file);
    }

    protected SortableTableModel createModel() {
        return createModel2();
    }

}
