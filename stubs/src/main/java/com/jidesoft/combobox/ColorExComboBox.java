// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * {@link ExComboBox} for choosing a color: each value is drawn with a color swatch icon (and its
 * RGB text); the popup is a color chooser.
 */
public class ColorExComboBox extends ExComboBox {
    protected ColorIcon _colorIcon;
    private boolean allowDefaultColor;
    private boolean colorIconVisible = true;
    private boolean colorValueVisible = true;
    private boolean crossBackGroundStyle;

    /** Swatch of the color being rendered. */
    public class ColorIcon implements Icon {
        private Color color;

        public ColorIcon() {
        }

        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (color == null) {
                g.setColor(Color.GRAY);
                g.drawLine(x, y + getIconHeight() - 1, x + getIconWidth() - 1, y);
            } else {
                g.setColor(color);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
            }
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        @Override
        public int getIconWidth() {
            return 24;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }

    public ColorExComboBox() {
        super();
        setType(Color.class);
    }

    public Color getSelectedColor() {
        Object o = getSelectedItem();
        return o instanceof Color ? (Color) o : null;
    }

    public void setSelectedColor(Color color) {
        if (color != null && ((javax.swing.DefaultComboBoxModel<Object>) getModel()).getIndexOf(color) < 0) {
            addItem(color);
        }
        setSelectedItem(color);
    }

    public boolean isAllowDefaultColor() {
        return allowDefaultColor;
    }

    /** Whether "no color" (null) may be chosen. */
    public void setAllowDefaultColor(boolean allowDefaultColor) {
        this.allowDefaultColor = allowDefaultColor;
    }

    public boolean isColorIconVisible() {
        return colorIconVisible;
    }

    public void setColorIconVisible(boolean visible) {
        this.colorIconVisible = visible;
    }

    public boolean isColorValueVisible() {
        return colorValueVisible;
    }

    public void setColorValueVisible(boolean visible) {
        this.colorValueVisible = visible;
    }

    public boolean isCrossBackGroundStyle() {
        return crossBackGroundStyle;
    }

    public void setCrossBackGroundStyle(boolean cross) {
        this.crossBackGroundStyle = cross;
    }

    @Override
    public void customizeRendererComponent(Component c, Object value, int index, boolean isSelected,
                                           boolean cellHasFocus) {
        super.customizeRendererComponent(c, value, index, isSelected, cellHasFocus);
        if (c instanceof JLabel) {
            if (_colorIcon == null) {
                _colorIcon = new ColorIcon();
            }
            Color color = value instanceof Color ? (Color) value : null;
            _colorIcon.setColor(color);
            ((JLabel) c).setIcon(colorIconVisible ? _colorIcon : null);
            ((JLabel) c).setText(!colorValueVisible ? "" : color == null ? "Default"
                    : color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
        }
    }

    @Override
    public PopupPanel createPopupComponent() {
        PopupPanel panel = new PopupPanel();
        JColorChooser chooser = new JColorChooser(getSelectedColor() == null ? Color.WHITE : getSelectedColor());
        panel.add(chooser, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> panel.setSelectedObject(chooser.getColor()));
        buttons.add(ok);
        if (allowDefaultColor) {
            JButton none = new JButton("Default");
            none.addActionListener(e -> panel.setSelectedObject(null));
            buttons.add(none);
        }
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    public void propertyChange(java.beans.PropertyChangeEvent evt) {
        if (PopupPanel.SELECTED_PROPERTY.equals(evt.getPropertyName())) {
            setSelectedColor((Color) evt.getNewValue());
            setPopupVisible(false);
        } else {
            super.propertyChange(evt);
        }
    }
}
