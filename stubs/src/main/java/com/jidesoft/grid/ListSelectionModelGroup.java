// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Keeps a selection in at most one of its models: selecting in one clears the others. */
public class ListSelectionModelGroup {
    private final List<ListSelectionModel> models = new ArrayList<>();
    private boolean adjusting;
    private final ListSelectionListener listener = this::selectionChanged;

    public ListSelectionModelGroup() {
    }

    public void add(ListSelectionModel model) {
        if (model != null && !models.contains(model)) {
            models.add(model);
            model.addListSelectionListener(listener);
        }
    }

    public void remove(ListSelectionModel model) {
        if (model != null && models.remove(model)) {
            model.removeListSelectionListener(listener);
        }
    }

    private void selectionChanged(ListSelectionEvent e) {
        if (adjusting) {
            return;
        }
        ListSelectionModel source = (ListSelectionModel) e.getSource();
        if (source.isSelectionEmpty()) {
            return;
        }
        adjusting = true;
        try {
            for (ListSelectionModel m : models) {
                if (m != source && !m.isSelectionEmpty()) {
                    m.clearSelection();
                }
            }
        } finally {
            adjusting = false;
        }
    }
}
