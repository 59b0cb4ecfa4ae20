/*
 * Table panel listing the groups of an inspection result; selecting a row opens that group's dump
 * set in the heap walker view. setData loads the rows and the description header. performAction
 * runs a heap action with the new-data-set command and selects the first row. restoreSelection
 * reselects the row whose dump set is the walker's current set.
 */
package com.zendeno.frontend.heap.objectgroups;

import com.zendeno.common.ui.ViewPanel;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.actions.HeapAction;
import com.zendeno.frontend.table.AbstractTablePanel;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ObjectGroupTablePanel extends AbstractTablePanel<MainWindow, ObjectGroupTableModel> {

    private HeapWalkerView heap;

    public ObjectGroupTablePanel(HeapWalkerView heap) {
        super(heap.getMainWindow());
        this.heap = heap;
        setTitle("Inspection Groups");
    }

    @Override
    protected void configureTable() {
        super.configureTable();
        getTable().setName("groupTable");
    }

    @Override
    public ViewPanel getDetailsView() {
        return null;
    }

    @Override
    protected String getTitle() {
        return "Groups";
    }

    @Override
    protected void refresh() {
    }

    @Override
    protected ObjectGroupTableModel createModel() {
        return new ObjectGroupTableModel(this);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (e.getFirstIndex() > -1) {
                    selectGroup();
                }
            }
        });
    }

    private void selectGroup() {
        int selectedRow = getTable().getSelectedRow();
        // The selection can be empty, in which case getSelectedRow returns -1 and nothing is
        // opened.
        if (selectedRow > -1) {
            heap.openObjectSet(getModel().getItemAt(selectedRow).getDumpSet());
        }
    }

    public void setData(InspectionResult result) {
        ObjectGroupTableModel model = getModel();
        model.setRows(result.getRows());
        model.setDescriptionFilter(result.getDescriptionFilter());
        reloadTable();
    }

    public void performAction(HeapAction action) {
        // The action runs first so that the new-data-set command reaches the panel before row 0 is
        // selected; if the selection changes, the listener then opens the first group.
        action.actionPerformed(new ActionEvent(this, 0, HeapAction.NEW_DATA_SET_COMMAND));
        getTable().getSelectionModel().setSelectionInterval(0, 0);
    }

    public void restoreSelection() {
        int row = findSelectedRow();
        if (row > -1) {
            getTable().getSelectionModel().setSelectionInterval(row, row);
        }
    }

    private int findSelectedRow() {
        HeapDumpSetData currentSet = heap.getCurrentSet();
        int rowCount = getModel().getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // Matching is by identity, so only the same dump set object counts, not an equal copy;
            // when nothing matches, -1 is returned and restoreSelection leaves the selection
            // alone.
            if (getModel().getRowItem(getModel().getRow(i)).getDumpSet() == currentSet) {
                return i;
            }
        }
        return -1;
    }

}
