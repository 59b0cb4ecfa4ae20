package com.zendeno.frontend.views.cpu.calltree2;

import com.welneria.framework.gui.QueryHolder;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.export.AggregationComboBox;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.threads.selector.ThreadSelectorComboBox;
import com.zendeno.frontend.threads.selector.ThreadStatusComboBox;
import com.zendeno.frontend.tree.view.TreeViewModeComboBox;
import com.zendeno.frontend.views.common.calltree.RecordingControl;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The filter bar above a thread based CPU view: thread selection, thread status, aggregation level
 * and view mode. The thread selection, status and level are shared through the RecordingControl of
 * the CPU section, so a change in one bar reaches all CPU views.
 */
public class ThreadFilter extends JPanel implements ActionListener {
    private final RecordingControl control;
    private final InitialSelection modeTarget;
    private final ThreadSelectorComboBox threadBox = new ThreadSelectorComboBox();
    private final ThreadStatusComboBox statusBox;
    private final AggregationComboBox aggregationBox = new AggregationComboBox(true);
    private final TreeViewModeComboBox modeBox = new TreeViewModeComboBox();
    /**
     * Set while the boxes are changed from the view, so no change is passed back.
     */
    private boolean applying;

    /**
     * @param control    the shared thread selection, status and level
     * @param toolSource adds view specific controls to the bar, or null
     * @param modeTarget receives the chosen view mode, or null if the view has a single mode
     */
    public ThreadFilter(RecordingControl control, QueryHolder toolSource, InitialSelection modeTarget) {
        super(new FlowLayout(FlowLayout.LEFT, 5, 2));
        this.control = control;
        this.modeTarget = modeTarget;
        statusBox = new ThreadStatusComboBox(control.getThreadState(), false);
        threadBox.setModel(control.getThreadModel());
        threadBox.applySelection(control.getThreadSelection());
        aggregationBox.setSelectedItem(control.getGroupingType());

        add(new JLabel("Thread selection:"));
        add(threadBox);
        add(new JLabel("Thread status:"));
        add(statusBox);
        add(new JLabel("Aggregation level:"));
        add(aggregationBox);
        if (modeTarget != null) {
            add(new JLabel("View mode:"));
            add(modeBox);
        }
        if (toolSource != null) {
            toolSource.populateToolbar(this);
        }

        threadBox.addActionListener(this);
        statusBox.addActionListener(this);
        aggregationBox.addActionListener(this);
        modeBox.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (applying) {
            return;
        }
        Object source = e.getSource();
        if (source == modeBox) {
            if (modeTarget != null) {
                modeTarget.setDisplayMode(modeBox.getSelectedMode());
            }
        } else if (source == statusBox) {
            control.setThreadState(statusBox.getStatus());
        } else if (source == aggregationBox) {
            control.setGroupingType(aggregationBox.getSelectedLevel());
        } else if (source == threadBox) {
            control.setSelection(new ThreadSelection(threadBox.getSelectedItem()));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        threadBox.setEnabled(enabled);
        statusBox.setEnabled(enabled);
        aggregationBox.setEnabled(enabled);
        modeBox.setEnabled(enabled);
    }

    public TreeViewModeComboBox getModeBox() {
        return modeBox;
    }

    public ThreadState getThreadStatus() {
        return statusBox.getStatus();
    }

    /**
     * Selects a thread status as if the user had chosen it.
     */
    public void setStatus(ThreadState status) {
        statusBox.setSelectedItem(status);
    }

    /**
     * The parse methods take the export and command line options; a missing option (null) keeps the
     * current selection. False means the name is unknown.
     */
    public boolean parseThreadStatus(String name) {
        return name == null || statusBox.selectByName(name);
    }

    public boolean parseThread(String groupName, String threadName) {
        if (groupName == null && threadName == null) {
            return true;
        }
        return threadBox.selectByName(groupName, threadName);
    }

    public boolean parseAggregation(String name) {
        return name == null || aggregationBox.selectLevelByName(name);
    }

    public void applyThreadSelection(ThreadSelection selection) {
        applying = true;
        try {
            threadBox.applySelection(selection);
        } finally {
            applying = false;
        }
    }

    public void applyGroupingType(GroupingType groupingType) {
        applying = true;
        try {
            aggregationBox.setSelectedItem(groupingType);
        } finally {
            applying = false;
        }
    }

    /**
     * A null status (a memento that never stored one) leaves the box as it is.
     */
    public void applyThreadStatus(ThreadState status) {
        if (status == null) {
            return;
        }
        applying = true;
        try {
            statusBox.setSelectedItem(status);
        } finally {
            applying = false;
        }
    }
}
