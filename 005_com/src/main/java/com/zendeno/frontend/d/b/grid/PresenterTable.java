/*
 * Popup table that acts as its own NestedTableHost: it returns itself as the table, uses the
 * owner's data filter and does nothing on refresh.
 */
package com.zendeno.frontend.d.b.grid;

import com.zendeno.frontend.menu.ActiveViewHolder;

import javax.swing.JTable;

public abstract class PresenterTable<T> extends PopupTable<T> implements NestedTableHost {

    public PresenterTable(T value, BaseTablePanel<?, T, ?> owner) {
        super(value, owner);
    }

    @Override
    public ActiveViewHolder getDataFilter() {
        return getOwner().getDataFilter();
    }

    @Override
    public JTable getTable() {
        return this;
    }

    @Override
    public void refreshData() {
    }
}
