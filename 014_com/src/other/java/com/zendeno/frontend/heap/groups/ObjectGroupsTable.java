/*
 * Table of object groups for a heap walker view, where each row wraps a HeapDumpSetData and
 * selecting a row makes the owner show that object set. showDataSet fills the GroupTableModel from
 * a HeapDumpSetCollection and records the collection's group name. That name drives the
 * select-group menu entry and openNamedGroup, which a double-click or Enter also triggers.
 * runAction switches views for a new data set with load-all on and then selects the first row.
 * selectCurrentRow selects the row whose data is the owner's current object set.
 */
package com.zendeno.frontend.heap.groups;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.messages.ReferenceRequest;
import com.zendeno.core.util.ids.IdUtils;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SnapshotDataCache;
import com.zendeno.frontend.heap.actions2.ViewAction;
import com.zendeno.frontend.columns.actions.RefreshAction;
import com.zendeno.frontend.heap.walker.support.GroupSelector;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.view.ViewSettingsBase;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;

public class ObjectGroupsTable extends TableView {

    private HeapWalkerView owner;
    /**
     * Created in initExportButton, and renamed by showDataSet whenever a group name is present.
     */
    private RefreshAction selectGroupAction;
    /**
     * True when the last showDataSet found a group name; the context menu reads it.
     */
    private boolean hasGroupName;
    private String groupName;

    public ObjectGroupsTable(HeapWalkerView cardSwitcher) {
        super(cardSwitcher.getOwnerModel());
        owner = cardSwitcher;
        setTitle("Inspection Groups");
    }

    public RefreshAction getSelectGroupAction() {
        return selectGroupAction;
    }

    @Override
    protected void initExportButton() {
        super.initExportButton();
        selectGroupAction = new RefreshAction(this);
    }

    @Override
    protected void initTable() {
        super.initTable();
        getTable().setName("groupTable");
    }

    @Override
    public ViewSettingsBase getSelectedObject() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Groups";
    }

    @Override
    protected void refreshSelection() {

    }

    protected GroupTableModel createGroupTableModel() {
        return new GroupTableModel(this);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // getFirstIndex only shows that some range changed, so selectCurrentGroup reads the
        // selected row again.
        getTable().getSelectionModel().addListSelectionListener(e -> {
            if (e.getFirstIndex() > -1) selectCurrentGroup();
        });
        getTable().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) openNamedGroup();
            }
        });
        getTable().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    openNamedGroup();
                    e.consume();
                }
            }
        });
    }

    private void selectCurrentGroup() {
        int row = getTable().getSelectedRow();
        // With no selection the row is -1 and nothing is shown.
        if (row>-1) {
            owner.showObjectSet(((HeapDumpSetCollection.HeapDumpSetEntry) ((GroupTableModel)getDataModel()).getRowValue(row)).getData());
        }
    }

    public void showDataSet(HeapDumpSetCollection set) {
        ((GroupTableModel)getDataModel()).setRows(set.getEntries());
        ((GroupTableModel)getDataModel()).setGroupDetails(set.getGroupsLabel(), set.getSizeLabel(), set.isShowEmpty());
        refreshColumns();
        getTable().scrollRectToVisible(SwingLafUtils.emptyRectangle);
        // A null name means there are no named groups: the menu entry is left out and
        // openNamedGroup returns at once.
        groupName = set.getErrorMessage2();
        hasGroupName = groupName != null;
        if (groupName != null) {
            selectGroupAction.putValue(Action.NAME, "Select " + StringUtils.capitalizeWords(groupName));
        }

        // Rebuilds the popup so GroupTableMenu sees the new hasGroupName value.
        getPopupMenu().refresh();
    }


    public void runAction(ViewAction action) {
        SnapshotDataCache v = owner.getCurrentView();
        // Load-all is switched off again in the finally block, even if the action throws.
        v.setLoadAll(true);
        try {
            // NEW_DATA_SET makes ViewAction pass newDataSet=true to showView; selecting row 0
            // afterwards fires the selection listener, which shows that row's object set.
            action.actionPerformed(new ActionEvent(this, 0, ViewAction.NEW_DATA_SET));
            getTable().getSelectionModel().setSelectionInterval(0, 0);
        }
        finally {
            v.setLoadAll(false);
        }
    }

    public void selectCurrentRow() {
        int row = findCurrentRow();
        if (row > -1) {
            getTable().getSelectionModel().setSelectionInterval(row, row);
        }
    }

    private int findCurrentRow() {
        HeapDumpSetData current = owner.getCurrentObjectSet();
        int rowCount = ((GroupTableModel)getDataModel()).getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // Rows are compared by identity, so only the same HeapDumpSetData instance matches,
            // not an equal copy; when nothing matches, the result is -1.
            if (((GroupTableModel)getDataModel()).castRow(((GroupTableModel)getDataModel()).getRow(i)).getData() == current) {
                return i;
            }
        }
        return -1;
    }


    @Override
    protected void onSelectionChanged(boolean something) {
        super.onSelectionChanged(something);
        HeapDumpSetCollection.HeapDumpSetEntry item = getSelectedItem();
        // A limit of -1 disables the action; a selected entry with a limit of 42, for example,
        // enables it.
        selectGroupAction.setEnabled(something && item != null && item.getLimit() != -1);
    }

    @Override
    protected ContextMenuBuilder createPopupMenu() {
        return new GroupTableMenu(this);
    }

    @Override
    protected boolean isSelectOnPopup() {
        return true;
    }

    public boolean isGroupNamed() {
        return hasGroupName;
    }

    public void openNamedGroup() {
        if (groupName == null) return;
        HeapDumpSetCollection.HeapDumpSetEntry item = getSelectedItem();
        if (item == null) return;
        long limit = item.getLimit();
        // The entry's limit is turned into an item id with IdUtils.toId and scoped to the current
        // object set's set number; the GroupSelector carries the group name into the references
        // that are opened.
        ReferenceRequest req = new ReferenceRequest(owner.getCurrentObjectSet().getSetNumber(), IdUtils.toId(limit), ReferenceRequest.ReferenceType.ITEM_ID);
        owner.openReferences(req, new GroupSelector(owner, groupName));
    }

    private HeapDumpSetCollection.HeapDumpSetEntry getSelectedItem() {
        HeapDumpSetCollection.HeapDumpSetEntry item = null;
        int row = getTable().getSelectedRow();
        // With no selection the method returns null, and openNamedGroup then does nothing.
        if (row>=0) {
            item = ((GroupTableModel)getDataModel()).sortActionName(row);
        }
        return item;
    }

    @Override
    protected SortableTableModel createModel() {
        return createGroupTableModel();
    }
}
