package com.lordelix.view;

import com.sylanex.app.AppContext;
import com.sylanex.app.model.Graph2DView;
import com.sylanex.app.model.ValidationError;

import java.awt.Component;

/**
 * Implements a class that validates its items before allowing operations
 * to proceed.
 *
 *
 * @param <E> the kind of items in the list
 */
@SuppressWarnings("serial")
public abstract
class ValidatingItemList<E extends Graph2DView> extends AbstractItemList<E> {

    /**
     * @param parent the parent component
     */
    public ValidatingItemList(Component parent) {
        super(parent);
    }

    /**
     * Validates each item.  On the first invalid item the row is selected
     * and the error is shown.
     * @return true if all items are valid
     */
    public boolean validateItems() {
        // Any open detail panel is reset before checking, so a pending refresh runs against the
        // current state.
        clearDetails();

        for (E curItem : getItems()) {
            ValidationError error = curItem.validateItem();
            // validateItem must return a non-null result; items are checked in list order and the
            // loop stops at the first failure.
            if (!error.isValid()) {
                prepareValidation();

                // put focus in the list table
                getTable().requestFocus();

                // select the row
                int alIndexOf = getItems().indexOf(curItem);
                // Selecting the row makes the table expand it, which creates that row's detail
                // panel.
                getTable().getSelectionModel().setSelectionInterval(alIndexOf, alIndexOf);

                // create a detail panel for the item and show the error on it
                ChildPanel<E> detail = createDetail(curItem);
                detail.showMessage(error.getMessage());

                // report the error to the user
                AppContext.getInstance().showMessage(this, error.getDetails(),
                    2);

                return (false);
            }
        }

        return (true);
    }

    /**
     * Called prior to the validation error if one occurs.  This method
     * can be overridden by subclasses who need to take some action immediately
     * prior to using the detail panel to show the error.
     */
    protected void prepareValidation() {
    }

    /**
     * Creates a detail panel for the specified value.  The panel should
     * be configured to display the specified item.
     *
     * @param item  the specified item
     *
     * @return the table row detail panel for the item
     */
    protected abstract ChildPanel<E> createDetail(E item);
}
