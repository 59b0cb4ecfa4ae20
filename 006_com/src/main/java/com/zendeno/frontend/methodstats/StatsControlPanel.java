package com.zendeno.frontend.methodstats;

import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.SampleEntry;
import com.zendeno.core.model.ThreadSampleSeries;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.session.ItemEvent;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Detail panel below the method statistics table: the distribution of call durations of the
 * selected method, one row per duration bucket with the invocation count in the thread status
 * chosen in the view.
 */
public class StatsControlPanel extends JPanel {

    private static final String[] COLUMNS = {"Call duration (\u00b5s)", "Invocation count"};

    private final MethodStatisticsView owner;
    private final JLabel titleLabel;
    private final DefaultTableModel model;

    public StatsControlPanel(MethodStatisticsView owner) {
        super(new BorderLayout());
        this.owner = owner;
        titleLabel = new JLabel();
        model = new DefaultTableModel(COLUMNS, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        add(titleLabel, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        resetDetails();
    }

    /**
     * Empties the distribution; shown while no method is selected.
     */
    public void resetDetails() {
        model.setRowCount(0);
        titleLabel.setText("Please select a method above");
    }

    /**
     * Shows the distribution of the selected method, or resets the panel without a selection.
     * Buckets without invocations in the chosen thread status are left out.
     */
    public void updateDetails() {
        ThreadSampleSeries record = owner.getSelectedRecord();
        if (record == null) {
            resetDetails();
            return;
        }
        ThreadState threadStatus = owner.getThreadStatus();
        model.setRowCount(0);
        for (SampleEntry entry : record.getEntries()) {
            int count = entry.countFor(threadStatus);
            if (count > 0) {
                model.addRow(new Object[]{FrontendApplication.formatNumber(entry.getTime()),
                        FrontendApplication.formatNumber(count)});
            }
        }
        String method = owner.getHint();
        titleLabel.setText("Call duration distribution" + (method == null ? "" : " of " + method) +
                ", thread status: " + threadStatus.getLabel().trim());
    }

    /**
     * Recorded data is replaced when recording starts or stops, so the old distribution goes.
     */
    public void onRecordingChange() {
        resetDetails();
    }

    /**
     * A change of the view settings redraws the distribution of the current selection.
     */
    public void handleItemEvent(ItemEvent event) {
        updateDetails();
    }
}
