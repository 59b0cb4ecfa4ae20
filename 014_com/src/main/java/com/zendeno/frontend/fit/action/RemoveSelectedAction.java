/*
 * Toolbar action tied to one ComplexityChart, with small and large icons, a two-part toolbar label
 * and the Delete key as its accelerator. Firing it calls the chart's showExportDialog.
 */
package com.zendeno.frontend.fit.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.complexity.ComplexityChart;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RemoveSelectedAction extends ToolbarAction {

    private static final Icon smallIcon = IconLoader.loadIcon("remove_selection_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("remove_selection_24.png");

    /**
     * Plain Delete with no modifier keys.
     */
    private static final KeyStroke DELETE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

    private ComplexityChart graph;

    public RemoveSelectedAction(ComplexityChart graph) {
        this.graph = graph;
        putValue(NAME, "Remove Selected Points");
        putValue(SHORT_DESCRIPTION, "Remove all selected points from the graph");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(ACCELERATOR_KEY, DELETE_KEY);
        putValue("toolbarText", new String[] { "Remove", "Selected" });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.showExportDialog();
    }
}
