/*
 * Shows the entries of a heap dump set collection in a sortable table and links row activity to
 * the description context. Selecting a row makes that row's heap dump set the current set, and a
 * double click or Enter opens the selected entry's object as a selection. setData loads a
 * collection, rebuilds the group columns and records the collection's group name, which switches
 * on filtered mode and names the select action. runAction reloads a view with the cache forced to
 * reload and selects the first row, while selectCurrentSnapshot re-selects the row whose set is
 * the context's current set.
 */
package com.zendeno.frontend.k.c.b.groups;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.core.heap.request.params.HeapSelectionRequest;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetCollection.Entry;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.util.collections.LongSets;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerCache;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.description.GroupSelectionDescription;
import com.zendeno.frontend.k.c.b.b.actions.DelegatingAction;
import com.zendeno.frontend.k.c.b.views.ViewAction;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.ui.table.grid.SortableTableModel;
import com.zendeno.frontend.ui.table.grid.TableContextMenu;
import com.zendeno.view.settings.ViewSettings;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;

public class InspectionGroupTable extends BaseTablePanel
{
    private DescriptionContext walker;

    private DelegatingAction selectAction;

    /**
     * True only when the last collection passed to setData carried a group name; the context menu
     * reads it.
     */
    private boolean filtered;

    /**
     * Null when the collection has no group name, and then openGroupObjects does nothing.
     */
    private String selectedGroupName;

    public InspectionGroupTable(DescriptionContext walker)
    {
        super(walker.getOwner());
        this.walker = walker;
        setTitle(HeapWalkerMessages.getString("inspection.groups.view.title"));
    }

    public DelegatingAction getSelectAction()
    {
        return selectAction;
    }

    protected void initializeModel()
    {
        super.initializeModel();
        // Created after the base model is set up, so getSelectAction returns null before this
        // runs.
        selectAction = new DelegatingAction(this);
    }

    protected void initTable()
    {
        super.initTable();
        getTable().setName("groupTable");
    }
    
    @Override
    public ViewSettings getCurrentItem()
    {
        return null;
    }

    protected GroupTableModel createGroupModel()
    {
        return new GroupTableModel(this);
    }

    protected void setupListeners()
    {
        super.setupListeners();
        getTable().getSelectionModel().addListSelectionListener(e -> {
            // The listener fires on every selection change, but onRowSelected reads the actual
            // selected row, so a cleared selection changes nothing.
            if (e.getFirstIndex() > -1) {
                onRowSelected();
            }
        });
        getTable().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2) {
                    openGroupObjects();
                }
            }
        });
        getTable().addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent evt)
            {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    openGroupObjects();
                    // Consumed so the table's own Enter key binding does not also run after the
                    // objects are opened.
                    evt.consume();
                }
            }
        });
    }

    private void onRowSelected()
    {
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow > -1) {
            SortableTableModel<Entry> model = getTableModel();
            // Tells the context which heap dump set is now current.
            walker.selectSet(model.getRow(selectedRow).getHeapDumpSetData());
        }
    }

    public void setData(HeapDumpSetCollection data)
    {
        GroupTableModel model = (GroupTableModel)getTableModel();
        // Group columns are stored before rebuildColumns so the new column set includes them.
        // Titles are set afterwards because setColumnValues writes into the newly created
        // description and shallow size columns.
        model.setGroupColumns(data.getColumns());
        model.rebuildColumns();
        model.setRows(data.getEntries());
        model.setColumnValues(
            data.getGroupsColumn(),
            data.getShallowSizeColumn(),
            data.isIncludeAll());
        refreshData();
        // Scrolls back to the top-left after the new data is loaded.
        getTable().scrollRectToVisible(SwingUtils.EMPTY_RECTANGLE);
        selectedGroupName = data.getGroupName();
        filtered = selectedGroupName != null;
        if (selectedGroupName != null) {
            // The group name is escaped with ListUtil.escape before it goes into the localized
            // action name.
            selectAction.putValue(Action.NAME, HeapWalkerMessages.getString("heap.walker.group.select.0.action",
                new Object[]{ListUtil.escape(selectedGroupName)}));
        }
        // Refreshed last so the menu sees the new filtered flag when it decides whether to show
        // the select action.
        getContextMenu().refresh();
    }

    public void runAction(ViewAction viewAction)
    {
        HeapWalkerCache cache = walker.getCache();
        // Forced reload stays on only while the action runs; the finally block turns it off even
        // if the action throws.
        cache.setForceReload(true);
        try {
            // NEW_DATA_SET_COMMAND makes ViewAction pass newDataSet as true to showPage.
            viewAction.actionPerformed(new ActionEvent(this, 0, ViewAction.NEW_DATA_SET_COMMAND));
            // Selecting the first row makes its set current through the selection listener.
            getTable().getSelectionModel().setSelectionInterval(0, 0);
        }
        finally {
            cache.setForceReload(false);
        }
    }

    public void selectCurrentSnapshot()
    {
        int index = findSelectedRowIndex();
        if (index > -1) {
            getTable().getSelectionModel().setSelectionInterval(index, index);
        }
    }

    private int findSelectedRowIndex()
    {
        HeapDumpSetData selectedData = walker.getCurrentSet();
        int rowCount = ((GroupTableModel)getTableModel()).getRowCount();
        for (int row = 0; row < rowCount; row++) {
            // Compares by identity, so only the exact HeapDumpSetData instance the context holds
            // matches, not an equal copy.
            if (((GroupTableModel)getTableModel()).getRow(row).getHeapDumpSetData() == selectedData) {
                return row;
            }
        }
        return -1;
    }

    @Override
    protected void setHasSelection(boolean flag)
    {
        super.setHasSelection(flag);
        Entry selectedRow = getSelectedGroup();
        // The select action is enabled only when there is a selection whose entry has an object id
        // other than -1.
        selectAction.setEnabled(flag && (selectedRow != null && selectedRow.getObjectId() != -1));
    }

    protected TableContextMenu createContextMenu()
    {
        return new GroupTableConfig(this);
    }

    @Override
    protected boolean isSelectRowOnPopup()
    {
        return true;
    }

    public boolean isFiltered()
    {
        return filtered;
    }

    public void openGroupObjects()
    {
        // Opening needs both a group name from the collection and a selected row.
        if (selectedGroupName == null) {
            return;
        }
        Entry entry = getSelectedGroup();
        if (entry == null) {
            return;
        }
        long objectId = entry.getObjectId();
        HeapSelectionRequest params =
            new HeapSelectionRequest(walker.getCurrentSet().getSetNumber(), LongSets.singleton(objectId), HeapSelectionRequest.IdType.ITEM_ID);
        walker.showSelection(params, new GroupSelectionDescription(walker, selectedGroupName));
    }
    
    private Entry getSelectedGroup()
    {
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow >= 0) {
            return ((GroupTableModel)getTableModel()).getRow(selectedRow);
        }
        return null;
    }

    protected SortableTableModel<Entry> createModel()
    {
        return createGroupModel();
    }
}
