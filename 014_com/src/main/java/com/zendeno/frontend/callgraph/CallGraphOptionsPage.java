/*
 * A wizard page for choosing how the call graph is computed: thread selection, thread status,
 * aggregation level, and whether to reuse the root, view filter and removed nodes of the call tree
 * view. onShow reloads the thread list, and updateControls copies the current values from the
 * CpuView snapshot data into the choosers. It also shows each reuse checkbox only where the call
 * tree view has something to offer. The getters read the choices back. The three reuse options
 * take effect only while the chosen aggregation level is the same one held in the snapshot;
 * otherwise they yield null or an empty TreeNodeModel. Next and Finish are hidden on this page.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.wizard.Wizard;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.calltree2.ProbeRunControl;
import com.zendeno.frontend.cpu.common.calltree.model.TreeNodeModel;
import com.zendeno.frontend.ui.widgets.AggregationChooser;
import com.zendeno.frontend.selector.threads.ThreadChooser;
import com.zendeno.frontend.selector.threads.ThreadChooserModel;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.selector.threads.ThreadStatusChooser;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallGraphOptionsPage extends CallGraphPage
{
    private static final String CLASS_NAME = CallGraphOptionsPage.class.getName();
    private ThreadChooser threadSelector;
    private ThreadStatusChooser statusSelector;
    private AggregationChooser aggregationSelector;
    private JCheckBox rootCheckBox;
    private JCheckBox viewFilterCheckBox;
    private JCheckBox removeNodesCheckBox;

    public CallGraphOptionsPage(CallGraphWizard callGraphView)
    {
        super(callGraphView, CLASS_NAME);
        initialize();
    }

    public ThreadSelection getThreadSelection()
    {
        return this.threadSelector.getSelection();
    }

    public Object getSelectedThread()
    {
        return this.threadSelector.getSelection().getSelected();
    }

    public ThreadStatus2 getThreadStatusSelection()
    {
        return this.statusSelector.getStatus();
    }

    public AggregationLevel getSelectedRoot()
    {
        return this.aggregationSelector.getSelected();
    }

    public CallGraphWizard getCallGraphView()
    {
        // super.getWizard() is called explicitly because getWizard below is overridden to return
        // this method's result, and a plain call would recurse.
        return (CallGraphWizard) super.getWizard();
    }

    public List<ObjectLocation> getRootNodes()
    {
        // Yields null, not an empty list, when the aggregation level differs from the call tree
        // view's or the box is unchecked.
        if ((isAggregationSelected()) && (this.rootCheckBox.isSelected()))
        {
            return getRootNodesFromView();
        }
        return null;
    }

    public String getRootNodeName()
    {
        ClassSelection selection = getSelectedRootNode();
        // Null when the view filter is not applied.
        return selection != null ? selection.getClassName() : null;
    }

    public ClassSelection getSelectedRootNode()
    {
        if ((isAggregationSelected()) && (this.viewFilterCheckBox.isSelected()))
        {
            return getRootNodeFromView();
        }
        return null;
    }

    public TreeNodeModel getGraphOptions()
    {
        // When the removed nodes are not reused, a new empty TreeNodeModel is returned instead of
        // null, so callers always get an object.
        if ((isAggregationSelected()) && (this.removeNodesCheckBox.isSelected()))
        {
            return getSessionOptions();
        }
        return new TreeNodeModel();
    }

    private TreeNodeModel getSessionOptions()
    {
        return getSessionModel().getCallTreeOptions();
    }

    private List<ObjectLocation> getRootNodesFromView()
    {
        return getSessionModel().getCallTreeItems();
    }

    private ClassSelection getRootNodeFromView()
    {
        // Follows the CpuView's call tree source to its tree selection and then to the root
        // selection.
        return getSessionModel().getCallTreeSource().getTreeSelection().getRootSelection();
    }

    /**
     * Every value taken from the call tree view is read through the session context's CpuView.
     */
    private CpuView getSessionModel()
    {
        return getCallGraphView().getSessionContext().getCpuView();
    }

    public void updateControls()
    {
        ProbeRunControl model = getSessionModel().getSnapshotData();
        // The thread selection is copied only when the chooser has entries to match against.
        if (this.threadSelector.getItemCount() > 0)
        {
            this.threadSelector.setSelectedItem(model.getThreadSelection());
        }

        this.statusSelector.setSelectedItem(model.getThreadStatus());
        this.aggregationSelector.setSelectedItem(model.getAggregation());
        // The root box appears whenever the view returns a list of call tree items, even an empty
        // one. The filter box needs a non-null, non-empty root selection, because isEmpty is
        // called on it directly.
        this.rootCheckBox.setVisible(getRootNodesFromView() != null);
        this.viewFilterCheckBox.setVisible(!getRootNodeFromView().isEmpty());
        TreeNodeModel options = getSessionOptions();
        // With hidemode 3 in the layout, hidden boxes take up no space.
        this.removeNodesCheckBox.setVisible((options != null) && (!options.isEmpty()));
    }

    @Override
    public void onShow()
    {
        // The thread list is refreshed before super.onShow, so the chooser has current entries
        // when the page appears.
        refreshThreadNodes();
        super.onShow();
    }

    public void setOptionsEnabled(boolean enabled)
    {
        // Only Cancel and Back are toggled; the option controls stay as they are.
        this.cancelButton.setEnabled(enabled);
        this.backButton.setEnabled(enabled);
    }

    @Override
    protected JPanel createPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));
        panel.add(new PlainTextArea("The call graph can be calculated for all threads, a thread group or a single thread as well as for any aggregation level. The thread status selection determines the meaning of times that are displayed in the call graph."), "growx, spanx");
        panel.add(new JLabel("Thread selection:"), "newline para");
        panel.add(this.threadSelector, "growx");
        panel.add(new JLabel("Thread status:"));
        panel.add(this.statusSelector, "growx");
        panel.add(new JLabel("Aggregation level:"), "newline para");
        panel.add(this.aggregationSelector, "growx");
        panel.add(this.rootCheckBox, "spanx, newline para");
        panel.add(this.viewFilterCheckBox, "spanx");
        panel.add(this.removeNodesCheckBox, "spanx");
        return panel;
    }

    @Override
    protected String getTitle()
    {
        return "Select options for the call graph";
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        this.finishButton.setVisible(false);
        this.nextButton.setVisible(false);
        this.threadSelector = new ThreadChooser();
        this.statusSelector = new ThreadStatusChooser();
        this.aggregationSelector = new AggregationChooser(true);
        // All three reuse options start checked. Whether they can be changed depends on the
        // aggregation listener below.
        this.rootCheckBox = new JCheckBox("Use root that was set in the call tree view", true);
        this.viewFilterCheckBox = new JCheckBox("Use view filter that was set in the call tree view", true);
        this.removeNodesCheckBox = new JCheckBox("Remove nodes that were removed in the call tree view", true);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        // Each time the aggregation changes, the three boxes are enabled only if the chosen level
        // matches the view's. This is the same test the getters use.
        this.aggregationSelector.addActionListener(e ->
        {
            rootCheckBox.setEnabled(isAggregationSelected());
            viewFilterCheckBox.setEnabled(isAggregationSelected());
            removeNodesCheckBox.setEnabled(isAggregationSelected());
        });
    }

    private boolean isAggregationSelected()
    {
        // The levels are compared by reference, not with equals.
        return getSessionModel().getSnapshotData().getAggregation() == this.aggregationSelector.getSelected();
    }

    private void refreshThreadNodes()
    {
        // The CpuView is found here through the frame's main panel rather than through
        // getSessionModel.
        SessionFrame m = (SessionFrame) getCallGraphView().getSessionContext().getFrame();
        ProbeRunControl model = m.getMainPanel().findView(CpuView.class).getSnapshotData();
        // The thread items and the index are read under the model's monitor, so they form one
        // consistent pair for any code that also synchronizes on the model.
        synchronized (model)
        {
            ArrayList nodes = model.getThreadItems();
            int index = model.getThreadIndex();
            ((ThreadChooserModel) this.threadSelector.getModel()).setContents(nodes, index);
        }
    }

    @Override
    public Wizard getWizard()
    {
        // Returns the CallGraphWizard that getCallGraphView obtains from the base class.
        return getCallGraphView();
    }
}
