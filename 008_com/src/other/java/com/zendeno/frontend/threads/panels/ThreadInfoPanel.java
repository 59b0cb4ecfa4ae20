/*
 * Panel with three labelled read-only fields showing the thread selection, the thread status and
 * the aggregation level. update() stores the three values and refreshes the labels, and the
 * getters return whatever was last passed in, null before the first call. Each value label carries
 * a JComboBox border, and the padding of the selection and aggregation labels depends on whether
 * the selection has an icon.
 */
package com.zendeno.frontend.threads.panels;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.frontend.window.components.threads.ThreadCellRenderer;
import com.zendeno.frontend.window.components.threads.ThreadDisplayUtil;
import com.welneria.framework.gui.SizeConstants;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

public class ThreadInfoPanel extends JPanel {
    private ThreadCellRenderer cellRenderer;
    private JLabel threadSelectionLabel, threadStatusLabel, aggregationLabel;
    private Object threadObject;
    private ThreadState threadInfo;
    private AggregationLevel aggregation;

    public ThreadInfoPanel() {
        initComponents();
        layoutComponents();
    }

    public Object getThreadObject() {
        return threadObject;
    }

    public ThreadState getThreadInfo() {
        return threadInfo;
    }

    public AggregationLevel getAggregation() {
        return aggregation;
    }

    public void update(AggregationLevel aggregation, Object threadObject, ThreadState threadInfo) {
        this.aggregation = aggregation;
        this.threadObject = threadObject;
        this.threadInfo = threadInfo;
        // aggregation must not be null here, since getLabel4() is called on it directly.
        aggregationLabel.setText(aggregation.getLabel4());
        threadSelectionLabel.setIcon(ThreadDisplayUtil.getIcon(threadObject));
        threadSelectionLabel.setText(ThreadDisplayUtil.getText(threadObject));
        // the renderer is only used to compute icon and text for the status label
        cellRenderer.getListCellRendererComponent(null, threadInfo, 0, false, false);
        // Icon, text and gap are copied from the renderer after it was configured for threadInfo
        // with a null list, index 0, unselected and unfocused.
        threadStatusLabel.setIcon(cellRenderer.getIcon());
        threadStatusLabel.setText(cellRenderer.getText());
        threadStatusLabel.setIconTextGap(cellRenderer.getIconTextGap());
        // With an icon the vertical padding drops from 1 to 0. For example, a selection shown with
        // an icon gets 0,3,0,3 instead of 1,3,1,3.
        updateBorders(ThreadDisplayUtil.getIcon(threadObject) != null);
    }

    private void initComponents() {
        cellRenderer = new ThreadCellRenderer();
        threadSelectionLabel = new JLabel();
        threadStatusLabel = new JLabel();
        // The status label keeps a fixed padding of 1 and 3 pixels; only the other two labels
        // change in updateBorders.
        threadStatusLabel.setBorder(BorderFactory.createCompoundBorder(
                new JComboBox().getBorder(),
                BorderFactory.createEmptyBorder(1, 3, 1, 3)));
        aggregationLabel = new JLabel();
        // Starts with the no-icon padding until update() sees an icon.
        updateBorders(false);
    }

    private void updateBorders(boolean hasIcon) {
        int pad = hasIcon ? 0 : 1;
        // A new JComboBox is created on every call just to borrow its border for the current look
        // and feel.
        CompoundBorder border = BorderFactory.createCompoundBorder(
                new JComboBox().getBorder(),
                BorderFactory.createEmptyBorder(pad, 3, pad, 3));
        threadSelectionLabel.setBorder(border);
        aggregationLabel.setBorder(border);
    }

    private void layoutComponents() {
        // With wrap and four columns, the six components fill the first row with the selection and
        // status pairs, separated by a para gap, and the second row with the aggregation pair.
        // Column 2 grows and fills, and column 4 fills.
        setLayout(new MigLayout("insets 5, wrap", "[][grow, fill]para[][fill]"));
        add(new JLabel("Thread selection:"));
        add(threadSelectionLabel, "h " + SizeConstants.FIELD_HEIGHT);
        add(new JLabel("Thread status:"));
        add(threadStatusLabel, "h " + SizeConstants.FIELD_HEIGHT);
        add(new JLabel("Aggregation level:"));
        add(aggregationLabel, "h " + SizeConstants.FIELD_HEIGHT);
    }
}
