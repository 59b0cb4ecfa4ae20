/*
 * White panel that shows an "Object groups:" label above an ObjectGroupsTable that fills the
 * remaining space. showDataSet loads a group collection into the table, refreshes its rows and,
 * when an action is given, runs it. refreshGroups reselects the row whose data is the heap
 * walker's current object set.
 */
package com.zendeno.frontend.heap.groups;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.actions2.ViewAction;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ObjectGroupsPanel extends JPanel {

    private ObjectGroupsTable groupsTable;
    private HeapWalkerView owner;

    public ObjectGroupsPanel(HeapWalkerView owner) {
        this.owner = owner;
        // The table must exist before layoutComponents adds it.
        createGroupsTable();
        layoutComponents();
        initListeners();
    }

    private void createGroupsTable() {
        groupsTable = new ObjectGroupsTable(owner);
    }

    private void layoutComponents() {
        setBackground(Color.WHITE);
        // Single growing column; the label row keeps its natural height and the table row takes
        // the rest.
        setLayout(new MigLayout(SwingLafUtils.getTightInsets(SwingLafUtils.Edge.CENTER) + ", wrap", "[grow]", "[][grow]"));
        add(new JLabel("Object groups:"));
        add(groupsTable, "grow");
    }

    private void initListeners() {

    }

    public void showDataSet(HeapDumpSetCollection datas, ViewAction action) {
        groupsTable.showDataSet(datas);
        groupsTable.refreshRows();
        // A null action only loads the rows and leaves the selection alone.
        if (action != null) {
            groupsTable.runAction(action);
        }
    }

    public void refreshGroups() {
        groupsTable.selectCurrentRow();
    }


}
