// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

/** Combo box for choosing a color; the popup is a color chooser. */
public class ColorComboBox extends AbstractComboBox {
    private boolean allowDefaultColor;

    public ColorComboBox() {
        super();
    }

    public Color getSelectedColor() {
        Object o = getSelectedItem();
        return o instanceof Color ? (Color) o : null;
    }

    public void setSelectedColor(Color color) {
        setSelectedItem(color);
    }

    public boolean isAllowDefaultColor() {
        return allowDefaultColor;
    }

    public void setAllowDefaultColor(boolean allowDefaultColor) {
        this.allowDefaultColor = allowDefaultColor;
    }

    @Override
    public String convertElementToString(Object item) {
        if (item instanceof Color) {
            Color c = (Color) item;
            return c.getRed() + ", " + c.getGreen() + ", " + c.getBlue();
        }
        return item == null ? "Default" : super.convertElementToString(item);
    }

    @Override
    public PopupPanel createPopupComponent() {
        PopupPanel panel = new PopupPanel();
        JColorChooser chooser = new JColorChooser(getSelectedColor() == null ? Color.WHITE : getSelectedColor());
        panel.add(chooser, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            panel.setSelectedObject(chooser.getColor());
            hidePopup();
        });
        buttons.add(ok);
        if (allowDefaultColor) {
            JButton none = new JButton("Default");
            none.addActionListener(e -> {
                panel.setSelectedObject(null);
                hidePopup();
            });
            buttons.add(none);
        }
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }
}
