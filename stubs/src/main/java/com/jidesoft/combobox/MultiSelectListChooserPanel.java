// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.List;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * Popup panel with a list in which several items can be chosen, and OK / Cancel buttons; OK makes
 * the chosen items (an Object[]) the selected object.
 */
public class MultiSelectListChooserPanel extends PopupPanel implements DefaultButtonProvider {
    private final ComboBoxModel<?> model;
    private final Class<?> type;
    private final ConverterContext converterContext;
    private final Action okAction;
    private final Action cancelAction;
    protected JList<Object> _list;
    private JButton okButton;

    public MultiSelectListChooserPanel(ComboBoxModel<?> model, Class<?> type) {
        this(model, type, null, null, null);
    }

    public MultiSelectListChooserPanel(ComboBoxModel<?> model, Class<?> type, ConverterContext converterContext,
                                       Action okAction, Action cancelAction) {
        this.model = model;
        this.type = type;
        this.converterContext = converterContext;
        this.okAction = okAction;
        this.cancelAction = cancelAction;
        _list = createList(model);
        _list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setupList(_list);
        add(new JScrollPane(_list), BorderLayout.CENTER);
        add(createButtonPanel(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected JList<Object> createList(ComboBoxModel<?> model) {
        return new JList<>((ComboBoxModel) model);
    }

    /** Lets a subclass adjust the list. */
    protected void setupList(JList list) {
    }

    public JList<Object> getList() {
        return _list;
    }

    public Class<?> getType() {
        return type;
    }

    public ConverterContext getConverterContext() {
        return converterContext;
    }

    /** The OK and Cancel buttons. */
    public Component createButtonPanel(int orientation) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (orientation == SwingConstants.VERTICAL) {
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        }
        okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            setSelectedObject(getSelectedValues());
            if (okAction != null) {
                okAction.actionPerformed(e);
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            if (cancelAction != null) {
                cancelAction.actionPerformed(e);
            }
        });
        panel.add(okButton);
        panel.add(cancel);
        return panel;
    }

    /** The chosen items. */
    public Object[] getSelectedValues() {
        List<Object> values = _list.getSelectedValuesList();
        return values.toArray();
    }

    /** Chooses the given items in the list. */
    public void setSelectedValues(Object[] values) {
        _list.clearSelection();
        if (values == null) {
            return;
        }
        for (Object v : values) {
            for (int i = 0; i < model.getSize(); i++) {
                if (java.util.Objects.equals(model.getElementAt(i), v)) {
                    _list.addSelectionInterval(i, i);
                }
            }
        }
    }

    @Override
    public JButton getDefaultButton() {
        return okButton;
    }
}
