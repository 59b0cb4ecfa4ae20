/*
 * Paints radio menu items so a selected item gets a colored strip behind its icon area and, when
 * it has no icon of its own, a checked icon. paintMenuItem chooses the icon just before the
 * inherited painting and undoes any icon override right after. paintBackground adds the strip on
 * top of the normal background.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.IconMenuItem;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

/**
 * Radio button menu item UI that marks selected items with a checked icon and a highlighted background.
 */
public class IntelliJRadioButtonMenuItemUI extends BasicRadioButtonMenuItemUI {
    /**
     * Loaded once and shared by all instances.
     */
    private static final Icon checkedIcon = IconLoader.getIcon("checked_16.png");
    /**
     * Returns a new instance of <code>IntelliJRadioButtonMenuItemUI</code>.
     *
     * @param c a component
     * @return A new instance of <code>IntelliJRadioButtonMenuItemUI</code>.
     */
    public static ComponentUI createUI(JComponent c) {
        return new IntelliJRadioButtonMenuItemUI();
    }

    /**
     * Evaluated once at class initialization, so it follows the look and feel active then: the
     * list selection color for dark themes and a fixed light blue otherwise.
     */
    public static final Color selectedBackground = GuiUtils.isDarkLookAndFeel()
            ? UIManager.getColor("List.selectionBackground")
            : new Color(0xccE4f7);
    private boolean useCheckedIcon;

    @Override
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
        super.paintBackground(g, menuItem, bgColor);
        if (menuItem.isSelected()) {
            Color oldColor = g.getColor();
            g.setColor(selectedBackground);
            int menuHeight = menuItem.getHeight();
            // The strip is 20 pixels wide, starts 2 pixels right of the border's left inset and is
            // inset one pixel top and bottom: with left inset 4 and height 24 it fills x=6, y=1,
            // 20 by 22.
            g.fillRect(getBorderLeft(menuItem) + 2, 1, 20, menuHeight - 2);
            g.setColor(oldColor);
        }
    }

    private int getBorderLeft(JMenuItem menuItem) {
        Border border = menuItem.getBorder();
        if (border != null) {
            Insets insets = border.getBorderInsets(menuItem);
            return insets.left;
        } else {
            // Items without a border are treated as having a 2-pixel left inset.
            return 2;
        }
    }

    private boolean hasDefaultIcon() {
        // A BlankIcon counts as no icon, so items holding a placeholder icon still get the checked
        // icon.
        return menuItem.getIcon() == null || menuItem.getIcon() instanceof BlankIcon;
    }

    @Override
    protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, Color background, Color foreground, int defaultTextIconGap) {
        useCheckedIcon = hasDefaultIcon();
        if (useCheckedIcon && menuItem.isSelected()) {
            // An IconMenuItem gets the icon through its override; other items get it by replacing
            // the check icon passed to the inherited painter.
            if (menuItem instanceof IconMenuItem) {
                ((IconMenuItem)menuItem).setOverrideIcon(checkedIcon);
            } else {
                checkIcon = checkedIcon;
            }
        }
        super.paintMenuItem(g, c, checkIcon, arrowIcon, background, foreground, defaultTextIconGap);
        // Clears the override after painting so it does not stay set for later paints; this runs
        // for every IconMenuItem without its own icon, selected or not.
        if (useCheckedIcon && menuItem instanceof IconMenuItem) {
            ((IconMenuItem)menuItem).setOverrideIcon(null);
        }
    }

}
