/*
 * A placeholder graph view used while the graph is empty. It offers no view action, default
 * action, toolbars or export panel. Its content is a centred sentence with the fourth tab's button
 * placed between a prefix and a suffix label. The constructor passes false to the base and then
 * calls initComponents itself.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class GraphNoticeView extends HeapWalkerGraphView {
    public static final String GRAPH_NOTICE_NAME = "graphNotice";

    public GraphNoticeView(ProfileView profileView) {
        super(profileView, false);
        initComponents();
    }

    protected boolean isDataView() {
        return false;
    }

    protected ViewAction getViewAction() {
        return null;
    }

    protected JPanel createContentPanel() {
        // The push gaps centre the single cell both horizontally and vertically; the "split"
        // constraint below keeps the label, button and label in that one cell, in one row.
        JPanel panel = new JPanel(new MigLayout("", "push[]push", "push[]push"));
        panel.setBackground(SwingUtils.getControlBackgroundColor());

        ProfileView view = getProfileView();
        panel.add(new JLabel(HeapWalkerMessages.getString("add.objects.to.graph.prefix")), "split");
        panel.add(ButtonBars.padButton(view.getFourthTab().createButton(false), true));
        panel.add(new JLabel(HeapWalkerMessages.getString("add.objects.to.graph.suffix")));

        return panel;
    }

    protected Action getDefaultAction() {
        return null;
    }

    protected MenuBuilder getPrimaryBar() {
        return null;
    }

    protected MenuBuilder getSecondaryBar() {
        return null;
    }

    public BasePanel getExportPanel() {
        return null;
    }
}
