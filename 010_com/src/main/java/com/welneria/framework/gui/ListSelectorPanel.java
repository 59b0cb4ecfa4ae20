/*
 * A ListSelectorBase backed by a JList whose items live in a DefaultListModel. When filtering is
 * enabled, a quick filter field wraps that model and the list displays the filter's display model
 * instead. list and filterField are only assigned in initComponents, so the other methods need it
 * to have run. setItems replaces the model contents and refreshes the filtered view.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.search.SearchableList;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.list.QuickListFilterField;

import java.awt.Window;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * This panel holds a filterable list.
 */
public class ListSelectorPanel<E> extends ListSelectorBase<E> {

    private JList<E> list;
    /**
     * Stays null when filtering is disabled. getListModel uses that to decide where the editable
     * model lives.
     */
    private QuickListFilterField filterField;

    public ListSelectorPanel(Window parent, List<E> items, String heading, String description, int rows, int width) {
        super(parent, items, heading, description, rows, width);
    }

    @Override
    protected JComponent getListComponent() {
        return list;
    }

    @Override
    protected QuickFilterField getFilterField() {
        return filterField;
    }

    @Override
    protected ListSelectionModel getSelectionModel() {
        return list.getSelectionModel();
    }

    @Override
    public E getSelectedItem() {
        return list.getSelectedValue();
    }

    @Override
    public List<E> getSelectedItems() {
        return list.getSelectedValuesList();
    }

    @Override
    public void setItems(List<E> items) {
        // The base class is updated first. Then the underlying model's contents are replaced, and
        // the filter's display model is refreshed so the list shows the new items.
        super.setItems(items);
        DefaultListModel<E> model = getListModel();
        model.removeAllElements();
        model.addAll(items);
        if (isFilterEnabled()) {
            filterField.getDisplayListModel().refresh();
        }
    }

    protected JList<E> getList() {
        return list;
    }

    protected DefaultListModel<E> getListModel() {
        // Without a filter, the list's own model is the DefaultListModel made in initComponents.
        // With a filter, the list shows the display model, so the source model is taken from the
        // filter field. Both casts expect a DefaultListModel.
        if (filterField == null) {
            return (DefaultListModel<E>) list.getModel();
        } else {
            return (DefaultListModel<E>) filterField.getListModel();
        }
    }


    @Override
    protected void initComponents() {
        list = new SearchableList<>(new DefaultListModel<>());
        list.setSelectionMode(getSelectionMode());
        if (isFilterEnabled()) {
            // The filter field is built while the list still holds its DefaultListModel. Only
            // afterwards is the list switched to the filter's display model, so this order must be
            // kept.
            filterField = GuiUtils.bindEnabled(new HintedListFilterField(list), list);
            list.setModel(filterField.getDisplayListModel());
        }
        // Runs after list and filterField are assigned, so any use of getListComponent or
        // getFilterField during base initialization sees them.
        super.initComponents();
    }

    @Override
    protected boolean hasSelection() {
        // -1 means nothing is selected. With filtering on, the index refers to the display model.
        return list.getSelectedIndex() > -1;
    }

    @Override
    protected String getSearchLabel() {
        return Messages.getString("list.start.search.label");
    }

}
