/*
 * First wizard page of call graph creation, offering a thread selection, a thread status and an
 * aggregation level in a two-column grid of labels and controls. Each time the page reloads, its
 * thread list is refilled from the CPU section's profiler session. Each time the wizard is shown,
 * the choices go back to their defaults. The wizard reads the chosen values through the getters
 * when it sends its request, and toggles the page's back and next buttons while that request is
 * pending.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.request.AggregationSettings;
import com.zendeno.core.comm.request.ThreadStatus;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.ui.WizardStepPanel;
import com.zendeno.frontend.views.CpuViewSection;
import com.zendeno.frontend.detail.AggregationLevelComboBox;
import com.zendeno.frontend.detail.tree.ThreadSelection;
import com.zendeno.frontend.views.cpu.ProfilerSession;
import com.zendeno.frontend.views.cpu.ThreadSelectionBox;
import com.zendeno.frontend.views.cpu.ThreadStatusBox;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JLabel;

public class GraphOptionsPanel extends WizardStepPanel {
    private static final String className = GraphOptionsPanel.class.getName();

    private static final String DESCRIPTION = "The call graph can be calculated for all threads, a thread group or a single thread as well as for any aggregation level. The thread status selection determines the meaning of times that are displayed in the call graph.\n\n";

    private ThreadSelectionBox threadSelector;
    private ThreadStatusBox threadStatusBox;
    private AggregationLevelComboBox aggregationBox;

    public GraphOptionsPanel(CallGraphWizard wizard) {
        super(wizard, className);

        initPage();
    }

    public ThreadSelection getThreadSelection() {
        return threadSelector.getSelectedEntry();
    }

    public Object getThreadGroup() {
        // The selected thread entry's own object, which the view hands to the graph panel as the
        // thread selection.
        return threadSelector.getSelectedEntry().getSelectedObject();
    }

    public ThreadStatus getThreadStatus() {
        return threadStatusBox.getSelectedStatus();
    }

    public AggregationSettings getAggregationLevel() {
        return aggregationBox.getSelectedLevel();
    }

    public void resetOptions() {
        // The first entry is selected only when the list has any; an empty list is left as it is.
        if (threadSelector.getItemCount() > 0) {
            threadSelector.setSelectedIndex(0);
        }

        threadStatusBox.setSelectedItem(ThreadStatus.DEFAULT_STATUS);
        aggregationBox.setSelectedItem(AggregationSettings.DEFAULT_LEVEL);
    }

    public void reloadPage() {
        // Threads are refilled before the superclass reload runs.
        populateThreads();
        super.reloadPage();
    }

    public void setControlsEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        backButton.setEnabled(enabled);
    }

    protected boolean isCollapsible() {
        return true;
    }

    protected void layoutControls(GridBagConstraints constraints) {
        addDescription(DESCRIPTION, constraints);

        // Labels fill column 0 on three consecutive rows; gridy then moves back two rows so the
        // controls fill column 1 on the same rows.
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.weightx = 0.0D;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets.top = 2;
        add(new JLabel("Thread selection:"), constraints);
        constraints.gridy++;
        // The extra 15 pixels of bottom inset are removed right after, so only the status row gets
        // the larger gap.
        constraints.insets.bottom += 15;
        add(new JLabel("Thread status:"), constraints);
        constraints.insets.bottom -= 15;
        constraints.gridy++;
        add(new JLabel("Aggregation level:"), constraints);
        constraints.gridy -= 2;
        constraints.gridx = 1;
        constraints.weightx = 1.0D;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(threadSelector, constraints);
        constraints.gridy++;
        // The status box keeps its preferred width, while the thread and aggregation boxes stretch
        // horizontally.
        constraints.weightx = 0.0D;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets.bottom += 15;
        add(threadStatusBox, constraints);
        constraints.insets.bottom -= 15;
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(aggregationBox, constraints);
        // Leaves the constraints one row further down and spanning both columns, for whatever is
        // laid out next.
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.gridx = 0;
    }

    protected int getColumnCount() {
        return 2;
    }

    protected String getDescription() {
        return "Select options for the call graph";
    }

    protected void createControls() {
        super.createControls();
        // The title label and info panel are hidden on this page.
        titleLabel.setVisible(false);
        infoPanel.setVisible(false);
        threadSelector = new ThreadSelectionBox();
        threadStatusBox = new ThreadStatusBox();
        aggregationBox = new AggregationLevelComboBox(true);
    }

    private void populateThreads() {
        MainViewPanel mainPanel = ((CallGraphWizard) getWizard()).getOwner().getFrame().getMainPanel();
        ProfilerSession profilerSession = ((CpuViewSection) mainPanel.findView(CpuViewSection.class)).getControls();

        // Names and selected index are read under the session's lock so both come from the same
        // state.
        synchronized (profilerSession) {
            ArrayList fullNames = profilerSession.getThreadNames();
            int selectedIndex = profilerSession.getSelectedThreadIndex();
            ((ThreadSelectionBox.SelectionModel) threadSelector.getModel()).setThreads(fullNames, selectedIndex);
        }
    }
}
