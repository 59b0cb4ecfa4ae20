/*
 * Wizard page where the user picks the threads, the thread state and the grouping level for a call
 * graph. initialize builds the three combo boxes and hides the back and finish buttons, and
 * createContent then places those boxes, so initialize has to run first or the adds receive null.
 * Each time the page is shown, activate reloads the thread rows from the CPU view's recording
 * control before the base activation. The getters read the boxes' current choices, and
 * resetSelections sets them back to the first thread, RUNNING and METHOD.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.views.common.calltree.RecordingControl;
import com.zendeno.frontend.export.AggregationComboBox;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.threads.selector.ThreadSelectorComboBox;
import com.zendeno.frontend.threads.selector.ThreadSelectorModel;
import com.zendeno.frontend.threads.selector.ThreadStatusComboBox;

import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallGraphOptionsPanel extends CallGraphWizardPage {
    private static final String CLASS_NAME = CallGraphOptionsPanel.class.getName();

    private ThreadSelectorComboBox threadSelector;
    private ThreadStatusComboBox threadStatusBox;
    private AggregationComboBox aggregationBox;

    public CallGraphOptionsPanel(CreateGraphWizard wizard) {
        super(wizard, CLASS_NAME);
        setupGui();
    }

    public ThreadSelection getThreadSelection() {
        return threadSelector.getSelection();
    }

    public Object getSelectedThread() {
        return threadSelector.getSelection().getValue();
    }

    public ThreadState getThreadStatus() {
        return threadStatusBox.getStatus();
    }

    public GroupingType getAggregationLevel() {
        return aggregationBox.getSelectedLevel();
    }

    public void resetSelections() {
        // Guarded because JComboBox.setSelectedIndex(0) throws IllegalArgumentException when the
        // box holds no items.
        if (threadSelector.getItemCount() > 0) {
            threadSelector.setSelectedIndex(0);
        }
        threadStatusBox.setSelectedItem(ThreadState.RUNNING);
        aggregationBox.setSelectedItem(GroupingType.METHOD);
    }

    @Override
    public void activate() {
        // Thread rows are refreshed before the base activation so the list is current when the
        // page appears.
        refreshThreads();
        super.activate();
    }

    /**
     * Only next and cancel are toggled; the three option boxes keep their enabled state.
     */
    public void setOptionsEnabled(boolean b) {
        nextButton.setEnabled(b);
        cancelButton.setEnabled(b);
    }
    
    @Override
    protected JPanel createContent() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]para[]"));
        contentPanel.add(new WrappingTextLabel("The call graph can be calculated for all threads, a thread group or a single thread as well as for any aggregation level. " +
                "The thread status selection determines the meaning of times that are displayed in the call graph."), "growx, spanx");
        contentPanel.add(new JLabel("Thread selection:"));
        contentPanel.add(threadSelector, "growx");
        contentPanel.add(new JLabel("Thread status:"));
        contentPanel.add(threadStatusBox, "growx");
        contentPanel.add(new JLabel("Aggregation level:"));
        contentPanel.add(aggregationBox, "growx");
        return contentPanel;
    }

    @Override
    protected String getHeading() {
        return "Select options for the call graph";
    }

    @Override
    protected void initialize() {
        super.initialize();
        // With back and finish hidden, the page can be left only through its remaining buttons.
        backButton.setVisible(false);
        finishButton.setVisible(false);
        threadSelector = new ThreadSelectorComboBox();
        threadStatusBox = new ThreadStatusComboBox();
        aggregationBox = new AggregationComboBox(true);
    }

    /**
     * Reads the thread rows from the CPU view's recording control.
     */
    private void refreshThreads() {
        // Walks from the wizard's busy overlay to the session frame, its CpuView section and that
        // view's recording control; each cast throws ClassCastException if the object is of
        // another type.
        RecordingControl recordingControl = ((CpuView) ((FrontendFrame) ((CreateGraphWizard) getWizard()).showBusyOverlay().getSession()).getSessionView()
                .findSection(CpuView.class)).getRecordingControl();
        // Locks the recording control so the rows and the first thread index come from the same
        // state, as long as writers lock the same object.
        synchronized (recordingControl) {
            ThreadSelectorModel threads = recordingControl.getThreadModel();
            ((ThreadSelectorModel)threadSelector.getModel()).setRows(threads.getRows(), threads.getFirstThreadIndex());
        }
    }
}
