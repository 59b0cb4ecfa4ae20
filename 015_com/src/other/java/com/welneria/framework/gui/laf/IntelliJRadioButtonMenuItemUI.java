/*
 * Paints radio-button menu items the IntelliJ way. A selected item gets a coloured stripe at its
 * left edge and a check-mark image, unless the item already shows an icon of its own. For items
 * that keep their own check icon, that image is set just before the inherited painting and cleared
 * right after. For other items it is swapped in only as the check icon argument for this one paint
 * call.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.GuiIcons;
import com.welneria.framework.gui.GuiUtil;
import com.welneria.framework.gui.MenuSupport;
import com.welneria.framework.gui.PlaceholderIcon;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

public class IntelliJRadioButtonMenuItemUI extends BasicRadioButtonMenuItemUI {

    /**
     * The check-mark image is loaded once, when the class is initialized.
     */
    private static final Icon checkedIcon = GuiIcons.getIcon("checked_16.png");
    /**
     * The colour is fixed when the class loads: the list selection background under a dark look
     * and feel, and a light blue otherwise. A later look-and-feel switch does not change it.
     */
    public static final Color selectionColor = GuiUtil.isDarkLaf() ? UIManager.getColor("List.selectionBackground") : new Color(204, 228, 247);

    /**
     * This flag is recomputed at the start of every paint. It records whether this pass supplies
     * the check image, so cleanup happens only in that case.
     */
    private boolean checkedIconActive;

//===========================================================================================
// CONSTRUCTORS

    public static ComponentUI createUI(JComponent c) {
        // Each menu item gets its own instance, because the instance holds per-item paint state.
        return new IntelliJRadioButtonMenuItemUI();
    }

//===========================================================================================
    @Override
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
        super.paintBackground(g, menuItem, bgColor);

        // The stripe is 20 pixels wide, starting 2 pixels right of the border's left inset, and
        // leaves a 1-pixel gap at top and bottom. For a left inset of 3 and a height of 22, it
        // fills x = 5 to 24 and y = 1 to 20. The previous colour is restored afterwards.
        if (menuItem.isSelected()) {
            Color saved = g.getColor();
            g.setColor(selectionColor);
            int height = menuItem.getHeight();
            int borderLeftInset = getBorderLeftInset(menuItem);
            g.fillRect(borderLeftInset + 2, 1, 20, height - 2);
            g.setColor(saved);
        }
    }

//===========================================================================================
    private int getBorderLeftInset(JMenuItem menuItem) {
        Border border = menuItem.getBorder();
        // Without a border, a left inset of 2 is assumed.
        return border != null ? border.getBorderInsets(menuItem).left : 2;
    }

    private boolean shouldShowCheckedIcon() {
        // The check image is shown only when the item has no icon, or only a placeholder icon.
        return menuItem.getIcon() == null || menuItem.getIcon() instanceof PlaceholderIcon;
    }

//===========================================================================================
    @Override
    protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, Color background, Color foreground, int defaultTextIconGap) {
        checkedIconActive = shouldShowCheckedIcon();

        if (checkedIconActive && menuItem.isSelected()) {
            // Items that keep their own check icon get the image set on them. Other items have it
            // swapped in only as the argument for this call.
            if (menuItem instanceof MenuSupport.CheckableMenuItem) {
                ((MenuSupport.CheckableMenuItem) menuItem).setCheckIcon(checkedIcon);
            } else {
                checkIcon = IntelliJRadioButtonMenuItemUI.checkedIcon;
            }
        }

        super.paintMenuItem(g, c, checkIcon, arrowIcon, background, foreground, defaultTextIconGap);

        // The item's own check icon is reset to null after painting whenever this pass controlled
        // it, so the image does not stay on for later paints.
        if (checkedIconActive && menuItem instanceof MenuSupport.CheckableMenuItem) {
            ((MenuSupport.CheckableMenuItem) menuItem).setCheckIcon(null);
        }
    }

//===========================================================================================
}
