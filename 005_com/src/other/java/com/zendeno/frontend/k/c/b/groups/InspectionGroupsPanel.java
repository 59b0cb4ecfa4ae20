/*
 * Lays out a label above the group table and forwards new data and reset calls to that table.
 * update loads the collection, restores the table's saved state and then, if one is given, runs a
 * view action against the new data. reset re-selects the row for the context's current set.
 */
package com.zendeno.frontend.k.c.b.groups;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.k.c.b.views.ViewAction;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class InspectionGroupsPanel extends JPanel
{
    private InspectionGroupTable groupTable;

    private DescriptionContext walker;

    public InspectionGroupsPanel(DescriptionContext walker)
    {
        this.walker = walker;
        createTable();
        layoutComponents();
        initHooks();
    }

    private void createTable()
    {
        groupTable = new InspectionGroupTable(walker);
    }

    private void layoutComponents()
    {
        setBackground(SwingLafUtils.getPanelBackground());
        // One growing column and two rows with only the second row growing, so the label keeps its
        // height and the table fills the rest; wrap puts each component on its own row.
        setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.CENTER) + ", wrap",
                "[grow]",
                "[][grow]"));

        add(new JLabel(HeapWalkerMessages.getString("object.groups.label")));
        add(groupTable, "grow");
    }

    private void initHooks()
    {
    }

    public void update(HeapDumpSetCollection data, ViewAction viewAction)
    {
        groupTable.setData(data);
        groupTable.restoreState();
        // A null viewAction only loads the data and does not switch views.
        if (viewAction != null) {
            groupTable.runAction(viewAction);
        }
    }

    public void reset()
    {
        groupTable.selectCurrentSnapshot();
    }
}
