/*
 * Removes the selected row from a combo box's list when Delete is pressed in its editor. The
 * static bindDeleteKey methods add a listener object to the box's editor component. Subclasses
 * supply the list, the mutable model and whether deletion is on. After a removal the handler
 * selects a valid row and consumes the key, so the editor's own key bindings don't also delete
 * text. It then tells the optional RemovalListener.
 */
package com.welneria.framework.gui;

import com.jidesoft.combobox.ListComboBox;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.MutableComboBoxModel;

public abstract class DeleteKeyHandler extends KeyAdapter
{
    private RemovalListener listener;

    public static void bindDeleteKey(JComboBox box, RemovalListener listener)
    {
        box.getEditor().getEditorComponent().addKeyListener(
            new ComboBoxKeyListener(box, listener));

        checkModel(box.getModel());
    }

    public static void bindDeleteKey(ListComboBox box, RemovalListener listener)
    {
        box.getEditor().getEditorComponent().addKeyListener(
            new ListComboBoxKeyListener(box, listener));

        checkModel(box.getModel());
    }

    private static void checkModel(ComboBoxModel model)
    {
        if (model instanceof HistoryComboBoxModel)
        {
        }
    }

    protected DeleteKeyHandler(RemovalListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void keyPressed(KeyEvent event)
    {
        // Only Delete is handled, and only while the subclass reports deletion as enabled; every
        // other key passes through untouched.
        if (isDeleteEnabled())
        {
            int keyCode = event.getKeyCode();
            switch (keyCode)
            {
            case KeyEvent.VK_DELETE:
                JList list = getList();
                int index = list.getSelectedIndex();
                // Index -1 means no row is selected, so nothing is removed and the key is not
                // consumed, leaving Delete to act on the editor text.
                if (index >= 0)
                {
                    getModel().removeElementAt(index);

                    // the last entry was removed: select the new last one
                    if (getModel().getSize() == index && index > 0)
                    {
                        index--;
                    }
                    // Example: with three entries and row 2 selected, the removal leaves size 2,
                    // so row 1 is selected; removing the only entry leaves index 0 on an empty
                    // list.
                    list.setSelectedIndex(index);

                    event.consume();

                    if (listener != null)
                    {
                        // The listener receives the index selected after removal, which equals the
                        // removed index except when the last row was deleted.
                        listener.onRemoved(index);
                    }
                }
                break;
            }
        }
    }

    abstract protected MutableComboBoxModel getModel();

    abstract protected JList getList();

    abstract protected boolean isDeleteEnabled();
}
