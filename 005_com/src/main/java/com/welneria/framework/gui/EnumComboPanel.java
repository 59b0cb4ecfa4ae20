/*
 * Wraps a combo box of enum constants in a component that passes selection, enabling, naming,
 * baseline and action listeners through to it. Subclasses can supply a renderer by overriding
 * createRenderer, which the constructor calls. setValues swaps in a new model and keeps the old
 * selection only if it is still among the new values. getSelectedText renders the selected value
 * through the renderer and reads the resulting label text.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Presents a list of options. 
 *
 * @param <E> an enum that defines the list of options
 */
@SuppressWarnings ("serial")
public class EnumComboPanel<E extends Enum<E>> extends JComponent {

    // One shared list, created at class load, is passed to the renderer only as its list argument
    // in getSelectedText.
    private static final JList RENDER_LIST = new JList();

    private GenericComboBox<E> comboBox;

    public EnumComboPanel(EnumSet<E> values) {

        this((E[]) values.toArray(new Enum[values.size()]));
    }
    public EnumComboPanel(E[] values) {

        comboBox = new GenericComboBox<E>(values);
        // The minimum size is pinned to the preferred size computed from the initial values, so
        // layouts cannot shrink the combo box below it.
        comboBox.setMinimumSize(comboBox.getPreferredSize());

        setLayout(new BorderLayout());
        add(comboBox, BorderLayout.CENTER);
        // createRenderer runs inside the constructor, so an override runs before subclass fields
        // are initialized; returning null keeps the combo box's default renderer.
        ListCellRenderer renderer = createRenderer();
        if (renderer != null) {
            comboBox.setRenderer(renderer);
        }
    }

    protected ListCellRenderer createRenderer() {

        return null;
    }

    public E getSelectedValue() {

        return (E) comboBox.getSelectedItem();
    }

    public void selectFirst() {

        if (comboBox.getItemCount() > 0) {
            // Selects the first value in the order given; an empty list is left unchanged.
            comboBox.setSelectedIndex(0);
        }
    }

    public void setSelectedValue(E value) {

        comboBox.setSelectedItem(value);
    }

    public JComboBox<E> getComboBox() {

        return comboBox;
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        comboBox.setEnabled(enabled);
    }

    @Override
    public int getBaseline(int w, int h) {

        return SwingUtils.getBaselineSafe(comboBox, w, h);
    }

    @Override
    public void setName(String name) {

        // Only the combo box gets the name; the panel itself keeps its own name because super is
        // not called.
        comboBox.setName(name);
    }

    public void addActionListener(ActionListener action) {

        comboBox.addActionListener(action);
    }

    public void setValues(EnumSet<E> values) {

        setValues((E[]) values.toArray(new Enum[0]));
    }

    public void setValues(E[] values) {

        Object oldSelection = comboBox.getSelectedItem();
        // A model built from an array selects its first item, so with old selection B, new values
        // {A, B} keep B, but {A, C} end up with A selected.
        DefaultComboBoxModel<E> newModel = new DefaultComboBoxModel(values);
        comboBox.setModel(newModel);
        if (oldSelection != null) {
            // only reset the selection if the value
            // can be found in the list of new items
            if (newModel.getIndexOf(oldSelection) > -1) {
                comboBox.setSelectedItem(oldSelection);
            }
        }
    }

    public String getSelectedText() {

        ListCellRenderer r = comboBox.getRenderer();
        // the renderer itself is expected to be the configured label
        r.getListCellRendererComponent(RENDER_LIST, getSelectedValue(), -1, false, false);
        return ((JLabel) r).getText();
    }
}
