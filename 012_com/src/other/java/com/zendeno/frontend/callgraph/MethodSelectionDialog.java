/*
 * Dialog for adding nodes to an existing call graph: it lists every node of a graph in a
 * CallGraphNodeTable and returns the rows the user selected. The OK button is enabled only while
 * at least one row is selected, and a double click on a row accepts the dialog at once. The table
 * keeps its contents between showings and is refilled only when a different graph object is passed
 * in.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.messages.ReferenceIndexMessage;
import com.zendeno.core.comm.request.AggregationSettings;
import com.zendeno.core.model.CallStats;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.CpuViewSection;
import com.zendeno.frontend.tables.OptionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MethodSelectionDialog extends OptionPanel {
    private static final String VIEW_ID = "zendeno.views.cpu.graph.methodSelection";

    private static final int WIDTH = 600;
    private static final int HEIGHT = 400;

    private CallGraphNodeTable nodeTable;
    private ReferenceIndexMessage callGraph;

    public MethodSelectionDialog(SessionFrame frontend, String title) {
        super(frontend, title);
    }

    public void updateNodes(ReferenceIndexMessage graph, AggregationSettings aggregation) {
        // same graph as before: only the selection is reset
        if (callGraph == graph) {
            nodeTable.resetSelection();
            return;
        }

        // For a new graph the table is emptied and refilled with every node in the graph's id
        // index, and OK is disabled until a row is picked.
        nodeTable.setAggregation(aggregation);
        callGraph = graph;
        nodeTable.clearTable();
        nodeTable.refreshTable();
        nodeTable.setItems(new ArrayList(graph.getIndexById().values()));
        getOkButton().setEnabled(false);
    }

    public CallStats[] getSelectedNodes() {
        return nodeTable.getSelectedNodes();
    }

    protected String getViewId() {
        return VIEW_ID;
    }

    protected String getHelpId() {
        return null;
    }

    protected int getDialogWidth() {
        return WIDTH;
    }

    protected int getDialogHeight() {
        return HEIGHT;
    }

    protected boolean allowResize() {
        return false;
    }

    protected void createTable() {
        super.createTable();

        // addListeners and createContent dereference nodeTable, so they rely on createTable having
        // run before them.
        MainViewPanel mainPanel = getParentFrame().getMainPanel();
        nodeTable = new CallGraphNodeTable(mainPanel.findView(CpuViewSection.class));
    }

    protected void addListeners() {
        super.addListeners();

        nodeTable.addSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // Keeps OK in step with the table: with no rows selected it stays disabled.
                getOkButton().setEnabled(nodeTable.getSelectedNodes().length > 0);
            }
        });

        nodeTable.addPropertyChangeListener(CallGraphNodeTable.DOUBLE_CLICK_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // A double click on a row confirms the dialog with that row as the only selection.
                accept();
            }
        });
    }

    protected JComponent createContent() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.anchor = GridBagConstraints.WEST;
        // Small gap below the label, reset to 0 for the table row.
        constraints.insets.bottom = 3;
        panel.add(new JLabel("Add one or more nodes to the current call graph:"), constraints);
        constraints.insets.bottom = 0;
        constraints.gridy++;
        // The table row takes all spare width and height, so it grows with the panel.
        constraints.weightx = 1.0D;
        constraints.weighty = 1.0D;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(nodeTable, constraints);

        return panel;
    }
}
