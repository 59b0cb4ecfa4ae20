/*
 * Shows the nodes of a call graph in a NodeTablePanel so the user can pick one or more of them to
 * add to the graph. setSelectedNodes loads the graph's nodes into the table, or only resets the
 * selection when the same graph is passed again. The confirm button is enabled only while at least
 * one row is selected, and a double click confirms at once. The thread status source given to the
 * constructor is passed on to the table for its status column.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.cpu.common.dialog.AbstractNodesPage;
import com.zendeno.integrations.data.MethodNode;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AddNodesPage extends AbstractNodesPage
{
    private NodeTablePanel table;
    private CallGraph node;
    private NodeTablePanel.ThreadStatusSource listener;
    private static final int PREFERRED_WIDTH = 600;
    private static final int PREFERRED_HEIGHT = 400;

    public AddNodesPage(SessionFrame frame, String sourceNodeName, NodeTablePanel.ThreadStatusSource statusSelectionSource)
    {
        super(frame);
        // createComponents passes this source to the table, so it is stored before initialize is
        // called.
        this.listener = statusSelectionSource;
        initialize(frame, sourceNodeName);
    }

    public void setSelectedNodes(CallGraph sourceNode, AggregationLevel aggregation)
    {
        // The graph is compared by identity, so the rows already loaded are kept. Clearing a
        // non-empty selection fires the selection listener, which disables the confirm button
        // again.
        if (this.node == sourceNode)
        {
            this.table.clearSelectionAndScrollToTop();
            return;
        }

        // The aggregation level goes to the table's model before the rows are loaded.
        this.table.setRootNode(aggregation);
        this.node = sourceNode;
        this.table.setNodes(sourceNode.getNodes());
        // setNodes clears the table selection, so nothing is selected yet and confirming must wait
        // for a new selection.
        getConfirmButton().setEnabled(false);
    }

    public List<MethodNode<MethodInfo2>> getSelectedNodes()
    {
        return this.table.getSelectedNodes();
    }

    @Override
    protected String getDescription()
    {
        return null;
    }

    @Override
    protected int getPreferredWidth()
    {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getPreferredHeight()
    {
        return PREFERRED_HEIGHT;
    }

    @Override
    protected boolean isResizable()
    {
        return false;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        // The table is bound to the CpuView found in the session frame's main panel.
        this.table = new NodeTablePanel(getSessionFrame().getMainPanel().findView(CpuView.class), this.listener);
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();
        // The button follows the selection: for example, two selected rows enable it and zero rows
        // disable it.
        this.table.addSelectionListener(event -> getConfirmButton().setEnabled(table.getSelectedNodes().size() > 0));

        // A double click first selects the clicked row in NodeTablePanel and then fires
        // "doubleClick", so confirm() sees that single row as the selection.
        this.table.addPropertyChangeListener("doubleClick", event -> confirm());
    }

    @Override
    protected JComponent createPanel()
    {
        // Single growing column: the label row keeps its natural height and the table row takes
        // the rest.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel("Add one or more nodes to the current call graph:"));
        panel.add(this.table, "grow");
        return panel;
    }
}
