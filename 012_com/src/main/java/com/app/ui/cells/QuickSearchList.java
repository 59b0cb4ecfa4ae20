/*
 * A list that can stop reporting its key-stroke binding conditions through setSuspended, so that
 * keys can serve something else, such as a quick search, while it is suspended. The constructors
 * only forward to HoverList.
 */
package com.app.ui.cells;

import java.util.Vector;

import javax.swing.KeyStroke;
import javax.swing.ListModel;

import com.gallemex.HoverList;

/**
 * A list whose key bindings can be suspended, for example while a quick search
 * is active.
 */
public class QuickSearchList extends HoverList implements Suspendable {
    private boolean disabled = false;

    public QuickSearchList() {
    }

    public QuickSearchList(ListModel dataModel) {
        super(dataModel);
    }

    public QuickSearchList(Object[] listData) {
        super(listData);
    }

    public QuickSearchList(Vector listData) {
        super(listData);
    }

    public int getConditionForKeyStroke(KeyStroke keyStroke) {
        // -1 is JComponent.UNDEFINED_CONDITION, so no condition is reported for any key stroke
        // while suspended.
        if(disabled) return -1;
        return super.getConditionForKeyStroke(keyStroke);
    }

    @Override
    public void setSuspended(boolean disabled) {
        this.disabled = disabled;
    }
}
