/*
 * A dialog listing the nodes of a stats response so the user can pick nodes to add to the existing
 * call graph. Its table's selection listener enables the primary button only while something is
 * selected, and a double click presses that button. showNodes refills the table only when the
 * response object differs from the last one shown.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.response.AllocationStats;
import com.zendeno.core.model.CallGraphNode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.i.a.table.TitledFormPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *This class allows the user to pick a new node that should be added to the
 * graph.
 */
public class MethodSelectionDialog extends TitledFormPanel {
    private static final String DIALOG_ID = "zendeno.views.cpu.graph.methodSelection";
    /**
     * Package-visible so that MethodSelectionListener can read its selection.
     */
    NodeTable nodeList;
    private static final int WIDTH = 600;
    private static final int HEIGHT = 400;

    /**
     * The last response shown. It is compared by identity to skip reloading the same data.
     */
    private AllocationStats response;

    private NodeSelectionSource selectionSource;

    public MethodSelectionDialog(FrontendFrame parent, String title, NodeSelectionSource selectionSource) {
        super(parent);
        // The source is stored before initialize, because createComponents passes it to the table.
        this.selectionSource = selectionSource;
        initialize(parent, title);
    }

    public void showNodes(AllocationStats response, GroupingType source) {
        // For the same response object, only the view is reset. The loaded rows are kept, and the
        // primary button is left as it was.
        if (this.response == response) {
            nodeList.resetView();
        } else {
            // For a new response, the grouping is set before the rows are loaded. The button is
            // then disabled until the selection listener sees at least one selected node.
            nodeList.setViewType(source);
            this.response = response;
            nodeList.refreshSelection();
            nodeList.onSelected();
            nodeList.setSelectedItems(new ArrayList(response.getStatsByKey().values()));
            getPrimaryButton().setEnabled(false);
        }
    }

    public CallGraphNode[] getSelectedNodes() {
        return nodeList.getSelectedNodes();
    }

    @Override
    protected String getTitle() {
        return DIALOG_ID;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected int getDefaultWidth() {
        return WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return HEIGHT;
    }

    @Override
    protected boolean shouldDecorate() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The table is built over the session's CpuView section and takes its thread status from
        // the selection source.
        nodeList = new NodeTable((BaseView)getTarget().getSessionView().findSection(CpuView.class), selectionSource);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        nodeList.addSelectionListener(new MethodSelectionListener(this));
        nodeList.addPropertyChangeListener("doubleClick", new MethodDoubleClickListener(this));
    }

    @Override
    protected JComponent createContent() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Row 0 holds the instruction label, and row 1 holds the table. Only the table gets weight
        // and fill, so it takes all extra space.
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTHWEST;

        c.anchor = GridBagConstraints.WEST;
        c.insets.bottom = 3;
        p.add(new JLabel("Add one or more nodes to the current call graph:"), c);

        c.insets.bottom = 0;
        c.gridy++;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        p.add(nodeList, c);

        return p;
    }
}
