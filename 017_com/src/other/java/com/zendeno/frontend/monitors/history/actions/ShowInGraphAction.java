/*
 * Action whose actionPerformed asks its MonitorHistoryView to show the selected table row in the
 * locking history graph.
 */
package com.zendeno.frontend.monitors.history.actions;

import com.A.A.B.l;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.monitors.history.MonitorHistoryView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowInGraphAction extends l {

    /**
     * Both icons are loaded once per class and shared by every instance.
     */
    private static final Icon smallIcon =
            FrontendApplication.loadIcon("create_graph_selected_16.png");

    private static final Icon largeIcon =
            FrontendApplication.loadIcon("create_graph_selected_24.png");

    private MonitorHistoryView view;

    public ShowInGraphAction(MonitorHistoryView view) {
        this.view = view;
        putValue(NAME, "Show Selection In Locking History Graph");
        putValue(SHORT_DESCRIPTION, "Show the currently selected entry in the locking history graph");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[]{"Show In", "Graph"});
        // Starts disabled; MonitorHistoryView.setViewEnabled enables and disables it along with
        // the view.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        view.showSelectedInGraph();
    }

}
