/*
 * Supplies a four-column table of call-graph nodes on top of AbstractMetricTableModel. Columns 0
 * to 2 come from the base class through the hooks below: the headers, the row name, the self value
 * and the total value. This class adds model column 3, a time bar filled from getInherentTime.
 * setupTable moves that column to view index 2, and setRows rewrites the count column's header
 * each time the rows are replaced. Row names come from the owner's frame and depend on the
 * grouping passed to setNameType.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.model.CallGraphNode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.Session;
import com.zendeno.frontend.i.a.table.AbstractMetricTableModel;
import com.zendeno.frontend.i.a.table.BarCellRenderer;
import com.zendeno.frontend.i.a.table.BarData;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.chart.options.UnitFamily;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class NodeTableModel extends AbstractMetricTableModel {
    /**
     * Draws column 3 as a time bar keyed to CallTree.TIME. getValueAt fills the BarData it hands
     * out instead of returning a plain number.
     */
    private BarCellRenderer timeRenderer;

    /**
     * Grouping passed to describeMethod when naming rows; it stays null until setNameType is
     * called.
     */
    private GroupingType nameType;

    private static final int NODE_WIDTH = 300;
    private static final int INHERENT_WIDTH = 200;
    private static final int COUNT_WIDTH = 50;
    private static final int TOTAL_WIDTH = 70;
    private static final int ALIGNMENT = SwingConstants.RIGHT;

    /**
     * Model index of the added time column; setupTable gives it a different view position.
     */
    private static final int TOTAL_COLUMN = 3;

    private NodeTable owner;

    public NodeTableModel(NodeTable owner) {
        super(owner, true);
        this.owner = owner;
        // The bar shows no percentage, and its text is right-aligned while the bar itself is not.
        timeRenderer = new BarCellRenderer(this, 0, CallTree.TIME);
        timeRenderer.setRightAligned(false);
        timeRenderer.setPercentVisible(false);
        timeRenderer.setHorizontalAlignment(ALIGNMENT);
    }

    /**
     * Nodes start sorted by their inherent time (model column 1).
     */
    @Override
    protected int getDefaultSortColumn() {
        return 1;
    }

    /**
     * The self values get the automatic time unit family; the total values get none (null).
     */
    @Override
    protected UnitFamily getSelfNode() {
        return TimeUnit2.AUTOMATIC;
    }

    @Override
    protected UnitFamily getTotalNode() {
        return null;
    }

    public int getColumnCount() {
        return 4;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Only column 3 is answered here. Its value is getInherentTime, which reads the node's
        // total, wrapped in the renderer's BarData.
        if (column == TOTAL_COLUMN) {
            BarData result = timeRenderer.getBarData();
            result.setValue(getInherentTime(getRow(row)));
            return result;
        }
        return super.getValueAt(row, column);
    }

    public String getColumnName(int column) {
        if (column == TOTAL_COLUMN) {
            return "Total time";
        }
        return super.getColumnName(column);
    }

    public TableCellRenderer getColumnRenderer(int column) {
        if (column == TOTAL_COLUMN) {
            return timeRenderer;
        }
        return super.getColumnRenderer(column);
    }

    @Override
    public void setupTable(final JTable table) {
        super.setupTable(table);
        // show the total column at view index 2
        table.getColumnModel().moveColumn(TOTAL_COLUMN, 2);
    }

    @Override
    protected String getRowName(Object row) {
        CallGraphNode node = ((CallGraphNode) row);
        Long id = node.getId();
        // The owner's session is cast to FrontendFrame, and the node id together with the current
        // nameType picks the text.
        String name = ((FrontendFrame) owner.getSession()).getSessionView().describeMethod(id, nameType);
        return name;
    }

    @Override
    protected long getSelfValue(Object row) {
        CallGraphNode node = ((CallGraphNode) row);
        // The self column reads the node's inherited value, while the count hooks use getCalls.
        return node.getInherited();
    }

    @Override
    protected long getTotalValue(Object row) {
        CallGraphNode node = ((CallGraphNode) row);
        return node.getCalls();
    }

    @Override
    protected long getSecondaryValue(Object row) {
        return 0L;
    }

    @Override
    protected boolean isHidden(Object row) {
        // Rows whose node id is 0 are hidden.
        return ((CallGraphNode) row).getId() == 0;
    }

    @Override
    protected CallTree getSelfTree() {
        return CallTree.TIME;
    }

    @Override
    protected CallTree getTotalTree() {
        return CallTree.COUNT;
    }

    @Override
    protected int getColumnWidth(int column) {
        int result;
        // Case 3 is TOTAL_COLUMN, the time column added here, so it gets TOTAL_WIDTH (70).
        switch (column) {
            case 0:
                result = NODE_WIDTH;
                break;

            case 1:
                result = INHERENT_WIDTH;
                break;

            case 2:
                result = COUNT_WIDTH;
                break;

            case 3:
                result = TOTAL_WIDTH;
                break;

            default:
                result = super.getColumnWidth(column);
        }

        return result;
    }

    @Override
    protected String getNameHeader() {
        return "Node";
    }

    @Override
    protected String getValueHeader() {
        return "Inherent Time";
    }

    /**
     * The header depends on whether the profiling settings count invocations. setRows re-reads
     * it, so it follows a change of that setting.
     */
    @Override
    protected String getTotalHeader() {
        // The profiling settings in effect (the active session's, else the configured one) count
        // invocations unless the CPU data is sampled.
        FrontendFrame frame = (FrontendFrame) owner.getSession();
        Session settings = frame.getActiveSession() != null ? frame.getActiveSession() : frame.getSession2();
        // For example, with no session at all the header is "Inv.", and with a session recording
        // by SAMPLING it is "Evt.".
        boolean countsInvocations = settings == null || settings.getInstrumentationType() != RecordingType.SAMPLING;
        return countsInvocations ? "Inv." : "Evt.";
    }

    @Override
    protected Comparator createComparator() {
        return new ReversedSortComparator(this);
    }

    /**
     * Value shown in column 3. It reads getTotal, not the inherited value used for the self
     * column.
     */
    final long getInherentTime(Object row) {
        CallGraphNode node = ((CallGraphNode) row);
        return node.getTotal();
    }

    public void setNameType(GroupingType nameType) {
        this.nameType = nameType;
    }

    public void setRows(ArrayList rows) {
        super.setRows(rows);
        // The header is set after super.setRows, so it reflects the settings at the moment of this
        // refresh.
        getTotalColumn().setHeaderValue(getTotalHeader());
    }
}
