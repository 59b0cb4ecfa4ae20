/*
 * Abstract heap view panel that hosts a table view and a "Use ..." popup button, delegating data,
 * table, tree and filter access to that view. createComponents builds the view and the button,
 * createContentPanel places the view in a border-layout panel, and setView swaps it later.
 * onSelectionBound saves the selection into a SelectionState: expanded and selected paths in tree
 * mode, row indices otherwise. onSelectionChanged restores it and scrolls the restored rows into
 * view after the events already queued. Subclasses supply the view, the popup menu and the rule
 * for which selections enable the action.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.PopupButton;
import com.zendeno.frontend.view.common.filter.ImportContext;
import com.zendeno.frontend.view.common.table.ResultsModel;
import com.zendeno.frontend.table.SingleColumnTable;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.SortableTablePanel;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.heapview.AbstractHeapViewPanel;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.state.SelectionState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public abstract class ObjectViewPanel<V extends ObjectViewListener>
    extends AbstractHeapViewPanel
{

    /**
     * Created in createComponents; most delegating methods dereference it, so they need
     * createComponents to have run first.
     */
    private V view;

    /**
     * Set by createContentPanel; setView assumes it already exists.
     */
    private JPanel contentPanel2;

    private PopupButton useButton;

    public ObjectViewPanel(ViewContainerPanel panel)
    {
        super(panel, true);
    }

    /**
     * After the base class clears the action, the row model is emptied, data is reloaded and the
     * button state is recomputed for an empty selection. It passes null, just as valueChanged does
     * when no rows are selected.
     */
    public void clearCurrentAction(boolean switching)
    {
        super.clearCurrentAction(switching);
        refreshActions();
        reloadAll();
        updateButtonEnabled(acceptsSelection(null));
    }

    protected PopupButton getUseButton()
    {
        return useButton;
    }

    private void reloadAll()
    {
        // The results are cleared and the view reloaded only when the view has a tree table;
        // otherwise only refreshActions' row clearing takes effect.
        if (getTree() != null)
        {
            getResultsModel().clear();
            view.reloadData();
            view.refreshView();
        }
    }

    public void refreshActions()
    {
        getDataModel().clearRows();
    }

    public void onSelectionBound(ViewState state)
    {
        super.onSelectionBound(state);

        // The state is assumed to be a SelectionState; any other ViewState type throws
        // ClassCastException.
        SelectionState selectionState = (SelectionState)state;

        if (view.isTreeMode())
        {
            selectionState.setExpandedPaths(view.getExpandedPaths());
            selectionState.setSelectedPaths(view.getSelectedPaths());
        }
        else
        {
            selectionState.setSelectedIndices(view.getTable().getSelectedRows());
        }
    }

    public void onSelectionChanged(ViewState state)
    {
        super.onSelectionChanged(state);

        // A null state skips restoring the selection, but the view is still refreshed.
        if (state != null)
        {
            SelectionState selectionState = (SelectionState)state;

            if (view.isTreeMode())
            {
                selectTreeRows(selectionState);
            }
            else
            {
                selectTableRows(selectionState);
            }
        }
        view.refreshState();
    }

    private void selectTreeRows(SelectionState selectionState)
    {
        Rectangle bounds = null;

        TreePath[] selectedPaths = selectionState.getSelectedPaths();

        SingleColumnTable tree = view.getTree();

        // The current selection is dropped first, so with no saved paths the tree ends up with
        // nothing selected and no scrolling.
        tree.getSelectionModel().clearSelection();

        if (selectedPaths.length > 0)
        {
            // Expanded paths are restored before selecting so that the selected paths have rows
            // whose cell rectangles can be measured.
            view.expandPaths(selectionState.getExpandedPaths());
            view.selectPaths(selectedPaths);
            for (TreePath path : selectedPaths)
            {
                Rectangle pathBounds = tree.getCellRect(tree.getRowForPath(path), 0, true);
                if (bounds == null)
                {
                    bounds = pathBounds;
                }
                else
                {
                    // The bounds grow to the union of every selected row's first cell. For
                    // example, cells spanning y 0–16 and y 48–64 give one rectangle from y 0 to
                    // 64.
                    bounds.add(pathBounds);
                }
            }
        }
        scrollToRectangle(bounds, tree);
    }

    private void selectTableRows(SelectionState selectionState)
    {
        Rectangle bounds = null;

        int[] selectedRows = selectionState.getSelectedIndices();

        JTable table = view.getTable();
        table.getSelectionModel().clearSelection();

        // Unlike the tree case, a null index array is accepted and leaves the table with no
        // selection.
        if (selectedRows != null && selectedRows.length > 0)
        {
            for (int selectedRow : selectedRows)
            {
                // Each row is added as its own interval, so non-adjacent saved rows such as {2, 7}
                // are both reselected.
                table.getSelectionModel().addSelectionInterval(selectedRow, selectedRow);
                Rectangle pathBounds = table.getCellRect(selectedRow, 0, true);
                if (bounds == null)
                {
                    bounds = pathBounds;
                }
                else
                {
                    bounds.add(pathBounds);
                }
            }
        }
        scrollToRectangle(bounds, table);
    }

    private void scrollToRectangle(final Rectangle bounds, final JTable table)
    {
        if (bounds == null)
        {
            return;
        }
        // Scrolling waits for the events already queued, so it runs after the selection change has
        // been processed.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                table.scrollRectToVisible(bounds);
            }
        });
    }

    public void runIfReady()
    {
        super.runIfReady();
    }

    public void updateButtonEnabled(boolean enable)
    {
        super.updateButtonEnabled(enable);
    }

    protected SortableTableModel getDataModel()
    {
        return view.getRowModel();
    }

    protected ResultsModel getResultsModel()
    {
        return view.getResultsModel();
    }

    protected JTable getTable()
    {
        return view.getTable();
    }

    protected SingleColumnTable getTree()
    {
        return view.getTree();
    }

    protected void setSearchText(String text)
    {
        view.setFilter(text);
    }

    public JPanel getContentPanel()
    {
        return contentPanel2;
    }

    protected JPanel createContentPanel()
    {
        // The view sits in the center; if it doesn't exist yet, setView adds it later.
        contentPanel2 = new JPanel(new BorderLayout());
        contentPanel2.setBackground(getBackground());

        if (view != null)
        {
            contentPanel2.add(view, BorderLayout.CENTER);
        }

        return contentPanel2;
    }

    protected void createComponents()
    {
        super.createComponents();
        view = createView();
        // The popup menu is built after createView has run, so the view already exists when
        // createPopupMenu is called.
        useButton = new PopupButton("Use ...", MENU_ICON, createPopupMenu());
        ButtonUtils.whiteBackground(useButton);
        useButton.setHorizontalTextPosition(AbstractButton.LEFT);
        // The inherited action button is hidden, and the "Use ..." popup button added in
        // addButtons is shown instead.
        getActionButton().setVisible(false);
    }

    protected void buildLayout()
    {
        super.buildLayout();
    }

    protected boolean isDoubleClickEnabled()
    {
        return true;
    }

    protected void setView(V newView)
    {
        view = newView;
        // Only the first SortableTablePanel child is removed before the new view goes into the
        // center; revalidate and repaint then make the swap visible.
        for (Component component : contentPanel2.getComponents())
        {
            if (component instanceof SortableTablePanel)
            {
                contentPanel2.remove(component);
                break;
            }
        }
        contentPanel2.add(newView, BorderLayout.CENTER);
        newView.refreshState();
        contentPanel2.revalidate();
        contentPanel2.repaint();
    }

    protected abstract V createView();

    protected abstract JPopupMenu createPopupMenu();

    protected abstract boolean acceptsSelection(Object[] selection);

    protected ImportContext createTableFilter()
    {
        return view.getTableFilter();
    }

    protected Action getSecondaryAction()
    {
        return view.getAction();
    }

    protected V getView()
    {
        return view;
    }

    protected void addButtons(Box box)
    {
        super.addButtons(box);
        box.add(useButton);
    }

    public void setActionsEnabled(boolean enable)
    {
        super.setActionsEnabled(enable);
        // The popup button follows the same enabled state as the inherited actions.
        useButton.setEnabled(enable);
    }

}
