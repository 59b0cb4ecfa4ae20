/*
 * Swing action that asks its MonitorHistoryPage to show the selected table row in the locking
 * history graph. It starts disabled; the page turns it on and off through setActionsEnabled.
 */
package com.zendeno.frontend.monitorhistory.action;

import com.welneria.framework.gui.ActionBase;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.monitorhistory.MonitorHistoryPage;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowInGraphAction extends ActionBase {
    private static final Icon SMALL_ICON = FrontendUtil.getIcon("create_graph_selected_16.png");
    private static final Icon LARGE_ICON = FrontendUtil.getIcon("create_graph_selected_24.png");
    private MonitorHistoryPage page;

    public ShowInGraphAction(MonitorHistoryPage page) {
        this.page = page;
        // "Name", "ShortDescription" and "SmallIcon" are the string values of the standard
        // javax.swing.Action keys; the toolbar text is split over two lines.
        this.putValue("Name", "Show Selection In Locking History Graph");
        this.putValue("ShortDescription", "Show the currently selected entry in the locking history graph");
        this.putValue("SmallIcon", SMALL_ICON);
        this.putValue("largeIcon", LARGE_ICON);
        this.putValue("toolbarText", new String[]{"Show In", "Graph"});
        // Disabled until the page enables its actions.
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        this.page.showSelectedInGraph();
    }
}
