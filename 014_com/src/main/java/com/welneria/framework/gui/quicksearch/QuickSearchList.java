package com.welneria.framework.gui.quicksearch;

import java.util.Vector;

import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.text.Position;

/**
 * A list whose key-stroke conditions can be suppressed through setSearchDisabled.
 */
public class QuickSearchList<E> extends com.welneria.framework.gui.TypedList<E> implements SearchDisableable {

    private boolean searchDisabled = false;

    /**
     * Constructor for a search list.
     */
    public QuickSearchList() {
      super();
    }

    /**
     * Constructor for a search list.
     * @param dataModel The model for the search list.
     */
    public QuickSearchList(ListModel<E> dataModel) {
        super(dataModel);
    }

    /**
     * Constructor for a search list.
     * @param listData The data for the model.
     */
    public QuickSearchList(E[] listData) {
        super(listData);
    }

    /**
     * Constructor for a search list.
     * @param listData The data for the model.
     */
    public QuickSearchList(Vector<E> listData) {
        super(listData);
    }

    @Override
    public int getConditionForKeyStroke(KeyStroke stroke) {
        // Returning -1 reports no input-map condition for the stroke while search is disabled, so
        // no binding on this list counts as present.
        return searchDisabled ? -1 : super.getConditionForKeyStroke(stroke);
    }

    /**
     * The built-in search-while-type is replaced by the quick search, so this
     * method is a no-op.
     */
    @Override
    public int getNextMatch(String ks, int start, Position.Bias bias) {
        // Always -1, so JList's own prefix navigation never moves the selection while the quick
        // search handles typing.
        return -1;
    }

    @Override
    public void setSearchDisabled(boolean disabled) {
        this.searchDisabled = disabled;
    }
}
