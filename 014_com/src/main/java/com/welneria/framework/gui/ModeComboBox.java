package com.welneria.framework.gui;

import java.awt.Dimension;

import javax.swing.JComboBox;

/**
 * Combo box whose preferred height matches that of a combo box showing icons
 * or showing text.
 **/
public class ModeComboBox<E> extends JComboBox<E> {
    /**
     * Both heights are measured once, at class load, with the look and feel active then; a later
     * look-and-feel change does not update them.
     */
    private static final int    ICON_HEIGHT;
    private static final int    TEXT_HEIGHT;

    static {
        JComboBox<Object> iconBox = new JComboBox<>();
        // A 16x16 blank icon and a single space give reference heights for icon rows and text
        // rows.
        iconBox.setPrototypeDisplayValue(new BlankIcon(16, 16));
        ICON_HEIGHT = iconBox.getPreferredSize().height;
        JComboBox<Object> textBox = new JComboBox<>();
        textBox.setPrototypeDisplayValue(" ");
        TEXT_HEIGHT = textBox.getPreferredSize().height;
    }

    /**
     * Whether the combo box is sized for icons or for text.
     */
    public enum DisplayMode {
        ICON, TEXT;
    }

    private DisplayMode         displayMode;
    
    public ModeComboBox(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public ModeComboBox( E[]items, DisplayMode displayMode) {
        super( items );
        this.displayMode = displayMode;
    }
    
    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        // Only the height is replaced; the width still comes from the items shown.
        preferredSize.height = displayMode == DisplayMode.ICON ? 
                ICON_HEIGHT : TEXT_HEIGHT;
        return preferredSize; 
    }
}
