/*
 * The first wizard page, where the user chooses the nodes the call graph starts with from a
 * NodeTablePanel. Next proceeds even with an empty selection, but if the table has rows and none
 * are selected it first asks for confirmation. The page serves as the table's ThreadStatusSource
 * and takes the status from the wizard's options page. Back, Cancel and Finish are hidden, and a
 * double click on a row finishes the wizard directly.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.ProceedOption;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.IconLoader;
import com.zendeno.integrations.data.MethodNode;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class InitialNodesPage extends CallGraphPage implements NodeTablePanel.ThreadStatusSource
{
    private static final String CLASS_NAME = InitialNodesPage.class.getName();
    private NodeTablePanel table;

    public InitialNodesPage(CallGraphWizard wizard)
    {
        super(wizard, CLASS_NAME);
        initialize();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The event is passed on unless all four conditions hold: it is the Next button, nothing
        // is selected, the table has rows, and the user does not confirm. Short-circuiting means
        // the dialog appears only in that last case. For example, Next with 0 of 5 rows selected
        // shows the dialog, and CANCEL is preselected.
        if ((event.getSource() != nextButton) ||
                (getSelectedNodes().size() != 0) ||
                ((NodeTableModel) table.getDataModel()).getRowCount() == 0 ||
                IconLoader.showConfirmation(getOwnerWindow(), "Empty selection", "You have not selected any nodes. Do you really want to start with an empty graph?", ProceedOption.CANCEL, ProceedOption.CANCEL, 3).isProceed())
        {
            super.actionPerformed(event);
        }
    }

    @Override
    public ThreadStatus2 getThreadStatusSelection()
    {
        // The status column follows whatever thread status was chosen on the options page.
        return ((CallGraphWizard) getWizard()).getOptions().getThreadStatusSelection();
    }

    public void setTreeVisible(boolean visible)
    {
        table.clearSelectionAndScrollToTop();
        // This is inverted: Finish becomes visible when visible is false. The next updateButtons
        // call hides it again.
        this.finishButton.setVisible(! visible);
    }

    public List<MethodNode<MethodInfo2>> getSelectedNodes()
    {
        return this.table.getSelectedNodes();
    }

    public void showNodes(List<MethodNode<MethodInfo2>> nodes, AggregationLevel level)
    {
        // The aggregation level reaches the table's model before the rows are loaded.
        this.table.setRootNode(level);
        this.table.setNodes(nodes);
    }

    @Override
    protected JPanel createPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));
        panel.add(new PlainTextArea("Initially, a number of selected nodes as well as their incoming and outgoing calls will be displayed in the graph. You can later expand the graphs and add other nodes."), "growx");
        panel.add(this.table, "grow");
        return panel;
    }

    @Override
    protected String getTitle()
    {
        return "Select the initially displayed nodes";
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        this.cancelButton.setVisible(false);
        // The page passes itself as the ThreadStatusSource.
        this.table = new NodeTablePanel(((CallGraphWizard) getWizard()).getSessionContext().getCpuView(), this);
    }

    @Override
    protected void updateButtons()
    {
        super.updateButtons();
        // Next stays enabled even with no selection, because actionPerformed handles the empty
        // case.
        this.nextButton.setEnabled(true);
        this.backButton.setEnabled(false);
        this.backButton.setVisible(false);
        this.finishButton.setEnabled(false);
        this.finishButton.setVisible(false);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // A double click always selects a row first, so finishing this way never meets the
        // empty-selection prompt.
        this.table.addPropertyChangeListener("doubleClick", event -> getWizard().finish());
    }

    private Window getOwnerWindow()
    {
        return SwingUtilities.getWindowAncestor(this);
    }
}
