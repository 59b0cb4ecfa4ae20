/*
 * Base table panel that turns row selection into button state on its owning ObjectViewPanel. It
 * installs selection, double-click and Enter-key listeners on the flat table and, when one exists,
 * on the tree table. On each selection change it collects the selected row objects, asks the
 * parent view whether they are acceptable and passes the answer to updateButtonEnabled.
 * Double-click and Enter both route to the parent's runIfReady. Subclasses may switch to tree mode
 * or supply a typed selection array.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.view.ProfilerView;
import com.zendeno.frontend.table.ObjectTablePanel;
import com.zendeno.frontend.table.SingleColumnTable;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.view.common.table.TreeRowNode;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ObjectViewListener<M extends SortableTableModel>
    extends ObjectTablePanel<FrontendWindow, M>
    implements ListSelectionListener
{

    private ObjectViewPanel parentView;

    public ObjectViewListener(ObjectViewPanel view, ProfilerView controller, boolean initialize)
    {
        super(controller);
        parentView = view;
        // Called from here, init() would run before any subclass field initializers, so passing
        // false lets a subclass call it later itself.
        if (initialize)
        {
            init();
        }
    }

    protected M getSelectedItem()
    {
        return null;
    }

    protected void refreshView()
    {
        super.refreshView();
    }

    protected void reloadData()
    {
        super.reloadData();
    }

    protected void setFilter(String text)
    {
        super.setFilter(text);
    }

    protected void sortRows(ArrayList<? extends Object> column, int mode)
    {
        super.sortRows(column, mode);
    }

    public ObjectViewListener(ObjectViewPanel view, ProfilerView controller)
    {
        this(view, controller, true);
    }

    /**
     * Row indices come from the tree or the table depending on isTreeMode. With nothing selected,
     * itemArray stays null rather than empty, so acceptsSelection must handle null.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        int indices[];

        boolean oldLayout = isTreeMode();
        if (oldLayout)
        {
            indices = getTree().getSelectedRows();
        }
        else
        {
            indices = getTable().getSelectedRows();
        }

        Object itemArray[] = null;

        if (indices.length > 0)
        {
            itemArray = newSelectionArray(indices.length);
            for (int i = 0; i < itemArray.length; i++)
            {
                if (oldLayout)
                {
                    // In tree mode a row index is resolved through its tree path, and the last
                    // path component is assumed to be a TreeRowNode carrying the row object.
                    itemArray[i] = ((TreeRowNode)getTree().getPathForRow(indices[i]).getLastPathComponent()).getRowObject();
                }
                else
                {
                    // The index from getSelectedRows goes to the row model without conversion. For
                    // example, selected rows {0, 3} give the objects at rows 0 and 3 of the model.
                    itemArray[i] = getRowModel().getRow(indices[i]);
                }
            }
        }

        boolean accept = parentView.acceptsSelection(itemArray);

        parentView.updateButtonEnabled(accept);
    }

    protected boolean isTreeMode()
    {
        return false;
    }

    /**
     * Overridable so a subclass can return an array with a narrower component type.
     */
    protected Object[] newSelectionArray(int size)
    {
        return new Object[size];
    }

    protected void addTableListeners()
    {
        super.addTableListeners();

        // The flat table always gets listeners; the tree only when getTree returns one.
        installListeners(getTable());

        SingleColumnTable tree = getTree();
        if (tree != null)
        {
            installListeners(tree);
        }
    }

    private void installListeners(final JTable table)
    {
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double-click runs the action only when the parent allows it and the clicked
                // row is the selected row, so a click on empty space (rowAtPoint gives -1) does
                // nothing.
                if (e.getClickCount() == 2 && parentView.isDoubleClickEnabled())
                {
                    int row = table.rowAtPoint(e.getPoint());
                    if (row > -1 && row == table.getSelectedRow())
                    {
                        parentView.runIfReady();
                    }
                }
            }
        });
        table.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    parentView.runIfReady();
                    // Consuming the event keeps the table's own Enter key binding from also acting
                    // on it.
                    e.consume();
                }
            }
        });
    }

    protected M getRowModel()
    {
        return super.getRowModel();
    }

    protected JTable getTable()
    {
        return super.getTable();
    }

    protected void onSelectionCleared()
    {
    }

    protected ObjectViewPanel getParentView()
    {
        return parentView;
    }

}
