// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf.basic), written only with the members this project calls.
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;
import java.awt.Component;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** Wraps a list cell renderer and lets the {@link ExComboBox} customize each component. */
public class ExComboBoxRenderer implements ListCellRenderer<Object> {
    private final ListCellRenderer<Object> renderer;
    private final ExComboBox comboBox;

    @SuppressWarnings("unchecked")
    public ExComboBoxRenderer(ListCellRenderer<?> renderer, ExComboBox comboBox) {
        this.renderer = (ListCellRenderer<Object>) renderer;
        this.comboBox = comboBox;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (comboBox != null) {
            comboBox.customizeRendererComponent(c, value, index, isSelected, cellHasFocus);
        }
        return c;
    }
}
