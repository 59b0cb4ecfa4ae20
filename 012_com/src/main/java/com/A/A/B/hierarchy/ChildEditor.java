/*
 * Editor for XmlSettingsBean items that records whether the bean it shows changed while displayed.
 * It listens for the bean's change events, and on commit it notifies the controller only if some
 * event came from the current bean since the last setItem.
 */
package com.A.A.B.hierarchy;

import com.app.core.XmlSettingsBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ChildEditor<E extends XmlSettingsBean> extends CellPanel implements PropertyChangeListener
{
    private boolean dirty;

    public ChildEditor(AbstractTableController controller)
    {
        super(controller);
    }

    public void setVersion(String version)
    {
    }

    public void setItem(E item)
    {
        XmlSettingsBean prevEntry = (XmlSettingsBean)getValue();
        if (prevEntry != null)
        {
            // Deregistering from the old bean first means later changes to it can no longer mark
            // this editor dirty.
            prevEntry.removeChangeListener(this);
        }

        super.setValue(item);

        if (item != null)
        {
            ((XmlSettingsBean)getValue()).addChangeListener(this);
        }

        // Every item switch, including a switch to null, starts with a clean state.
        dirty = false;
    }

    public void commit()
    {
        super.commit();

        if (dirty)
        {
            // The controller is told about changes only when a property event from the current
            // bean arrived since the last setItem.
            getController().onDataChanged();
        }
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getSource() == getValue())
        {
            dirty = true;
        }
    }

    public void setValue(Object value)
    {
        // The untyped setValue is routed through setItem so that listener bookkeeping also happens
        // for the grid's component factory, which calls setValue.
        setItem((E)value);
    }
}
