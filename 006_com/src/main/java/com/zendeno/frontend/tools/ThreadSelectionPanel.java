/*
 * Read-only panel showing a chosen thread selection, thread state and grouping level in labels
 * styled like combo boxes. setNodeInfo stores the three values for the getters and refreshes the
 * labels, taking the status label's icon, text and gap from a ThreadStatusCellRenderer so it looks
 * like an entry in the status box.
 */
package com.zendeno.frontend.tools;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.Edge;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.frontend.threads.selector.ThreadCellRenderer;
import com.zendeno.frontend.threads.selector.ThreadStatusCellRenderer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import net.miginfocom.swing.MigLayout;

public class ThreadSelectionPanel extends JPanel {
    private ThreadStatusCellRenderer renderer;
    private JLabel selectionLabel, statusLabel, levelLabel;

    public Object getNode() {
        return node;
    }

    private Object node;
    private ThreadState status;
    private GroupingType aggregationLevel;

    public ThreadSelectionPanel() {
        createComponents();
        layoutComponents();
    }

    public ThreadState getStatus() {
        return status;
    }

    public GroupingType getAggregationLevel() {
        return aggregationLevel;
    }

    /**
     * level must be non-null, since its label is read at once.
     */
    public void setNodeInfo(GroupingType level, Object n, ThreadState status) {
        this.aggregationLevel = level;
        this.node = n;
        this.status = status;
        levelLabel.setText(level.getLabel());
        selectionLabel.setIcon(ThreadCellRenderer.getIcon(n));
        selectionLabel.setText(ThreadCellRenderer.getLabel(n));
        // Renders the status into the shared renderer, then copies its icon, text and icon gap to
        // statusLabel.
        renderer.getListCellRendererComponent(null, status, 0, false, false);
        statusLabel.setIcon(renderer.getIcon());
        statusLabel.setText(renderer.getText());
        statusLabel.setIconTextGap(renderer.getIconTextGap());
        updateBorders(ThreadCellRenderer.getIcon(n) != null);
    }

    private void createComponents() {
        renderer = new ThreadStatusCellRenderer();
        selectionLabel = new JLabel();
        statusLabel = new JLabel();
        statusLabel.setBorder(BorderFactory.createCompoundBorder(new JComboBox().getBorder(), BorderFactory.createEmptyBorder(1, 3, 1, 3)));
        levelLabel = new JLabel();
        // Starts with the no-icon padding until setNodeInfo knows the selection.
        updateBorders(false);
    }

    private void updateBorders(boolean hasIcon) {
        // A selection with an icon gets no vertical padding and one without gets 1 pixel top and
        // bottom, both inside a combo box border.
        int vertIndent = hasIcon ? 0 : 1;
        final CompoundBorder border = BorderFactory.createCompoundBorder(new JComboBox().getBorder(),
                BorderFactory.createEmptyBorder(vertIndent, 3, vertIndent, 3));
        selectionLabel.setBorder(border);
        levelLabel.setBorder(border);
    }

    private void layoutComponents() {
        // wrap with four columns puts two label and value pairs per row: thread selection and
        // status on the first row, aggregation level alone on the second.
        setLayout(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP) + ", wrap", "[][grow, fill]para[][fill]"));
        add(new JLabel("Thread selection:"));
        add(selectionLabel, "h " + SwingUtils.COMBO_BOX_HEIGHT);
        add(new JLabel("Thread status:"));
        add(statusLabel, "h " + SwingUtils.COMBO_BOX_HEIGHT);
        add(new JLabel("Aggregation level:"));
        add(levelLabel, "h " + SwingUtils.COMBO_BOX_HEIGHT);
    }
}
