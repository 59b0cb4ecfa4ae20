// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** Combo box whose popup is a list of the model's items; a click selects one. */
public class ListComboBox<E> extends AbstractComboBox {
    private JList<Object> list;
    private final Class<?> type;

    public ListComboBox() {
        this(new DefaultComboBoxModel<>(), Object.class);
    }

    public ListComboBox(E[] items) {
        this(new DefaultComboBoxModel<Object>(items), Object.class);
    }

    public ListComboBox(Vector<E> items) {
        this(new DefaultComboBoxModel<Object>(new Vector<Object>(items)), Object.class);
    }

    public ListComboBox(ComboBoxModel<?> model) {
        this(model, Object.class);
    }

    public ListComboBox(ComboBoxModel<?> model, Class<?> type) {
        super(model);
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }

    /** The list in the popup (made when the popup is made). */
    public JList<Object> getList() {
        if (list == null) {
            getPopupPanel();
        }
        return list;
    }

    @Override
    public PopupPanel createPopupComponent() {
        PopupPanel panel = new PopupPanel();
        list = new JList<>(getModel());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(getRenderer());
        list.setVisibleRowCount(Math.min(getMaximumRowCount(), Math.max(1, getModel().getSize())));
        list.setSelectedValue(getSelectedItem(), true);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                Object value = list.getSelectedValue();
                if (value != null) {
                    panel.setSelectedObject(value);
                    hidePopup();
                }
            }
        });
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        return panel;
    }
}
