// Stand-in for the commercial JIDE class of this name (com.jidesoft.list), written only with the members this project calls.
package com.jidesoft.list;

import com.jidesoft.grid.QuickFilterField;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** Filter field for a list: {@link #getDisplayListModel()} shows the elements whose text matches. */
public class QuickListFilterField extends QuickFilterField {
    private ListModel<?> listModel;
    private final FilteredListModel displayModel = new FilteredListModel();
    private JList<?> list;
    private final ListDataListener sourceListener = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
            refresh();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            refresh();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            refresh();
        }
    };

    /** The elements of the source model that pass the filter. */
    @SuppressWarnings("rawtypes")
    public class FilteredListModel extends AbstractListModel {
        private final List<Integer> rows = new ArrayList<>();

        @Override
        public int getSize() {
            return rows.size();
        }

        @Override
        public Object getElementAt(int index) {
            return listModel == null || index < 0 || index >= rows.size() ? null : listModel.getElementAt(rows.get(index));
        }

        /** The index in the source model of the element shown at index. */
        public int getActualIndexAt(int index) {
            return index >= 0 && index < rows.size() ? rows.get(index) : -1;
        }

        /** Filters again with the current text. */
        public void refresh() {
            update(getText());
        }

        void update(String filter) {
            int old = rows.size();
            rows.clear();
            if (old > 0) {
                fireIntervalRemoved(this, 0, old - 1);
            }
            if (listModel != null) {
                for (int i = 0; i < listModel.getSize(); i++) {
                    if (matches(listModel.getElementAt(i), filter)) {
                        rows.add(i);
                    }
                }
            }
            if (!rows.isEmpty()) {
                fireIntervalAdded(this, 0, rows.size() - 1);
            }
        }
    }

    public QuickListFilterField() {
        this(null);
    }

    public QuickListFilterField(ListModel<?> listModel) {
        super();
        setListModel(listModel);
    }

    public ListModel<?> getListModel() {
        return listModel;
    }

    public void setListModel(ListModel<?> model) {
        if (listModel != null) {
            listModel.removeListDataListener(sourceListener);
        }
        listModel = model == null ? new DefaultListModel<>() : model;
        listModel.addListDataListener(sourceListener);
        refresh();
    }

    public FilteredListModel getDisplayListModel() {
        return displayModel;
    }

    public JList<?> getList() {
        return list;
    }

    /** The list that shows the filtered elements. */
    public void setList(JList list) {
        this.list = list;
    }

    /** Filters again with the current text. */
    public void refresh() {
        applyFilter(getText());
    }

    @Override
    public void applyFilter(String filterString) {
        if (displayModel != null) {
            displayModel.update(filterString);
        }
    }
}
