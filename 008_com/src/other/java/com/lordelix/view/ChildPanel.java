package com.lordelix.view;

import com.sylanex.app.model.Graph2DView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Implementation of detail panel that is aware of owning item's model and is
 * notified when the model changes.
 *
 *
 * @param <E> the type of element in the owning list
 */
public class ChildPanel<E extends Graph2DView> extends
        RowDetailPanel<E> implements PropertyChangeListener{
 
     // used to indicate to list owner that refresh is needed
     private boolean modelChanged;
     
    /**
     * @param owner the owning list
     */
    public ChildPanel(AbstractItemList<E> owner) {
        // RowDetailPanel's constructor calls setItem indirectly only through the later setItem
        // call, so the listener is not attached here.
        super(owner);
    }

    /**
     * Displays an error message.  The default implementation does nothing -
     * implementations are responsible if they want to plumb the message to
     * GUI widgets.
     * 
     * @param message  the message to display
     */
    public void showMessage(String message) {
    }


    /**
     * ensure the item gets listened to
     */
    @Override
    public void setItem(E item) {
        // The listener is removed from the previous item before the item is swapped, so at most
        // one item is observed at a time.
        E originalItem = getItem();
        if (originalItem != null) {
            ((Graph2DView) originalItem).removePropertyChangeListener(this);
        }

        super.setItem(item);

        // add model listener if there is an item
        if (item != null) {
            ((Graph2DView) getItem()).addPropertyChangeListener(this);
        }

        // Replacing the item clears the pending-refresh flag, so changes made to an earlier item
        // do not trigger a refresh.
        modelChanged = false;
    }

    @Override
    public void reset() {
        super.reset();

        // The owning list is refreshed only when the item fired a property change while it was
        // shown; super.reset runs first.
        if (modelChanged) {
            getOwner().refreshList();
        }
    }
    
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
        // Events whose source is a different object are ignored.
        if (evt.getSource() == getItem()) {
            modelChanged = true;
        }
    }
}
