/*
 * Shows the second step of the call graph wizard, where the user picks which methods the graph
 * should show first. The owning CallGraphDialog calls showNodes to fill the embedded
 * MethodTreeOptions table, and getSelectedNodes reads the user's choice back. Pressing OK with
 * nothing selected in a non-empty table asks for confirmation before the dialog may move on.
 * Double-clicking an entry advances the wizard straight away.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.integrations.data.MethodNode;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * panel for selecting nodes in the call graph
 *
 */
public class MethodSelectionPanel extends DialogPanel implements MethodTreeOptions.Listener {
    private static final String PANEL_ID = MethodSelectionPanel.class.getName();
    /**
     * Created in initComponents; createContentPanel, attachListeners, setLoading, showNodes and
     * getSelectedNodes all dereference it.
     */
    private MethodTreeOptions nodeTable;

    public MethodSelectionPanel(CallGraphDialog dialog) {
        super(dialog, PANEL_ID);
        buildLayout();
    }

    /**
     * Ok/Cancel这个按keyword都会走到这个地方
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The event goes on to the dialog unless all four hold: it came from OK, nothing is
        // selected, the table has rows, and the user declines the confirmation. For example, OK
        // with 0 selected out of 5 rows shows the alert, and only a confirmed answer lets the step
        // finish. An empty table or any selection skips the question.
        if (e.getSource() != okButton || !getSelectedNodes().isEmpty() || ((MethodTreeView) nodeTable.getTable()).getRowCount() == 0
                || Resources.showConfirmation(getOwnerWindow(), CpuMessages.getString("empty.selection.alert"), CpuMessages.getString("empty.selection.call.graph.alert"), DialogOption.CANCEL, DialogOption.CANCEL, 3).isConfirmed()) {
            super.actionPerformed(e);
        }
    }


    @Override
    public CallTreeScope getThreadStatusSelection() {
        // Thread status comes from the options step of the same dialog, so this panel must live
        // inside a CallGraphDialog.
        return ((CallGraphDialog) getDialog()).getOptionsPanel().getThreadStatus();
    }

    public void setLoading(boolean loading) {
        nodeTable.clearNodes();
        loadingLabel.setVisible(!loading);
    }

    public List<MethodNode<MethodDescriptor2>> getSelectedNodes() {
        return nodeTable.getNodes();
    }

    public void showNodes(List<MethodNode<MethodDescriptor2>> nodes, AggregationLevel viewType) {
        // The format is set before the nodes so the new rows render at the requested aggregation
        // level.
        nodeTable.setFormat(viewType);
        nodeTable.setNodes(nodes);
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));
        panel.add(new MultiLineLabel(CpuMessages.getText("cpu.graph.method.screen.label", "Initially, a number of selected nodes as well as their incoming and outgoing calls will be displayed in the graph. You can later expand the graphs and add other nodes.")), "growx");
        panel.add(nodeTable, "grow");
        return panel;
    }

    @Override
    protected String getTitle() {
        return CpuMessages.getString("select.initially.displayed.nodes.label");
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        helpButton.setVisible(false);
        // The table gets the parent view's frontend through the dialog, so the dialog's parentView
        // must already be assigned when this runs.
        nodeTable = new MethodTreeOptions(((CallGraphDialog) getDialog()).getParentView().getFrontend(), this);
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();
        // After the base class sets up the buttons, this step forces OK on and hides Cancel and
        // the loading label.
        okButton.setEnabled(true);
        cancelButton.setEnabled(false);
        cancelButton.setVisible(false);
        loadingLabel.setEnabled(false);
        loadingLabel.setVisible(false);
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();
        // A double-click in the table acts like finishing the step.
        nodeTable.addPropertyChangeListener("doubleClick", e -> getDialog().advance());
    }

    private Window getOwnerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }
}
