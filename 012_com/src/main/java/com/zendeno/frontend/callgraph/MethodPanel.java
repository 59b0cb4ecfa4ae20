/*
 * Wizard step that lists call statistics in a node table and lets the user pick the nodes a new
 * call graph starts from. loadNodes fills the table and disables the action button. A selection
 * listener turns the button back on once a node is selected. actionPerformed refuses to go on with
 * nothing selected, and a double-click in the table finishes the wizard directly. The table is
 * created in onOpen from the wizard owner's view, and the other members work on that instance.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.core.comm.message.AggregationSettings;
import com.zendeno.core.model.CallStats;
import com.zendeno.frontend.ui.WizardStep;
import com.zendeno.frontend.view.SectionView;

import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MethodPanel extends WizardStep {
    private static final String className = MethodPanel.class.getName();

    private static final String INITIAL_NODES_HELP = "Initially, a number of selected nodes as well as their incoming and outgoing calls will be displayed in the graph. " +
            "You can later expand the graphs and add other nodes.\n";

    private CallGraphNodeTable nodeList;

    public MethodPanel(CallGraphWizard wizard) {
        super(wizard, className);
        init();
    }

    /**
     * Only the action button is checked. With no nodes selected a message is shown and the method
     * returns before the superclass sees the event. Events from other sources pass straight
     * through.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == actionButton) {
            if (getSelectedNodes().length == 0) {
                FrontendUtil.showMessage(getOwnerWindow(), "Please select one or more nodes.", 2);
                return;
            }
        }

        super.actionPerformed(event);
    }

    /**
     * The selection is cleared whether the panel becomes busy or idle; only the hint label depends
     * on the flag, hidden while busy.
     */
    public void setBusy(boolean busy) {
        nodeList.clearSelection2();
        hintLabel.setVisible(!busy);
    }

    public CallStats[] getSelectedNodes() {
        return nodeList.getSelectedNodes();
    }

    /**
     * The aggregation settings go in first, then old rows are cleared and the table refreshed
     * before the new list is set. The list is built from the map's values, so its keys are not
     * used.
     */
    public void loadNodes(Map<Long, CallStats> nodes, AggregationSettings context) {
        nodeList.setAggregation(context);
        nodeList.clearNodes();
        nodeList.refresh();
        nodeList.setNodes(new ArrayList<CallStats>(nodes.values()));
        actionButton.setEnabled(false);
    }

    /**
     * The table is stretched in both directions to take all spare space. The weights and fill are
     * reset and gridy advanced afterwards, so anything added below it gets its natural size on the
     * next row.
     */
    protected void addContent(GridBagConstraints gbc) {
        addHelpText(INITIAL_NODES_HELP, gbc);
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(nodeList, gbc);
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
    }

    protected String getTitle() {
        return "Select the initially displayed nodes";
    }

    protected boolean isAutoApply() {
        return false;
    }

    protected void onOpen() {
        super.onOpen();
        sectionView.setVisible(false);
        actionButton.setEnabled(true);
        // The table is bound to the view of the wizard's owner, and the cast requires that view to
        // be a SectionView.
        nodeList = new CallGraphNodeTable((SectionView) ((CallGraphWizard) getWizard()).getOwner().getView());
    }

    protected void addListeners() {
        super.addListeners();
        // Keeps the action button in step with the table: enabled exactly when at least one node
        // is selected.
        nodeList.addSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                actionButton.setEnabled(nodeList.getSelectedNodes().length > 0);
            }
        });
        // A double-click on a node ends the wizard directly, without going through the action
        // button.
        nodeList.addPropertyChangeListener("doubleClick", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                getWizard().finish();
            }
        });
    }

    private Window getOwnerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }
}
