/*
 * The wizard's second page, where the user chooses the nodes first shown in the graph.
 * WizardResponseHandler fills its table through loadNodes. Selection and double-click listeners
 * drive the finish button and finish the wizard. A finish click with nothing selected shows a
 * message instead of finishing. As a NodeSelectionSource, the page takes its thread status from
 * the wizard's options page.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.CallGraphNode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.BaseView;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class NodeSelectionPage extends CallGraphWizardPage implements NodeSelectionSource {
    private static final String PAGE_ID = NodeSelectionPage.class.getName();

    NodeTable nodeList;

    public NodeSelectionPage(CreateGraphWizard wizard) {
        super(wizard, PAGE_ID);
        setupGui();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        // This check also covers the finish button being enabled by initialize before any
        // selection.
        if (src == finishButton && getSelectedNodes().length == 0) {
            //show message that must select
            FrontendUtil.showMessage(getParentWindow(), "Please select one or more nodes.", 2);
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public ThreadState getThreadStatus() {
        CreateGraphWizard wizard = (CreateGraphWizard)getWizard();
        return wizard.getLayeredRoot().getThreadStatus();
    }

    public void setLoading(boolean loading) {
        // The back button is hidden while loading, so the user cannot leave this page mid-request.
        nodeList.resetView();
        backButton.setVisible(!loading);
    }

    public CallGraphNode[] getSelectedNodes() {
        return nodeList.getSelectedNodes();
    }

    /**
     * The grouping is set before the rows are loaded from the map's values. Finish then stays
     * disabled until NodeSelectionListener sees a selection.
     */
    public void loadNodes(Map statsByKey, GroupingType source) {
        nodeList.setViewType(source);
        nodeList.refreshSelection();
        nodeList.onSelected();
        nodeList.setSelectedItems(new ArrayList(statsByKey.values()));
        finishButton.setEnabled(false);
    }

    @Override
    protected JPanel createContent() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));

        //info field with text:
        p.add(new WrappingTextLabel("Initially, a number of selected nodes as well as their incoming " +
	        "and outgoing calls will be displayed in the graph. You can later expand the graphs and " +
	        "add other nodes."), "growx");

        p.add(nodeList, "grow");
        return p;
    }
    
    @Override
    protected String getHeading() {
        return "Select the initially displayed nodes";
    }

    @Override
    protected void initialize() {
        super.initialize();
        // There is no next step after this page, so only finish is offered.
        nextButton.setVisible(false);
        finishButton.setEnabled(true);
        // The table is created here, before addListeners and createContent use it. It is built
        // over the CPU view that hosts the wizard's CallGraphView2.
        nodeList = new NodeTable(
                (BaseView)((CreateGraphWizard)getWizard()).showBusyOverlay().getParentContainer(), this);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        nodeList.addSelectionListener(new NodeSelectionListener(this));
        nodeList.addPropertyChangeListener("doubleClick", new NodeDoubleClickListener(this));
    }

    private Window getParentWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }
}
