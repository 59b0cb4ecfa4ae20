/*
 * Popup menu with one radio item per icon size (large with text, large, small), all in one button
 * group. Before the items are shown, either as this popup or inside a menu, the item for
 * currentSize() is selected. Choosing an item calls applySize, then records and refreshes the size
 * for the ToolbarAction group named by getPreferenceKey. Subclasses supply applySize and
 * currentSize.
 */
package com.welneria.framework.gui;

import com.welneria.framework.util.IconSize;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class IconSizePopupMenu extends BasePopupMenu implements ActionListener {

    /**
     * EnumMap iterates in the enum's declaration order, which sets the item order in attachToMenu
     * and may differ from the constructor's order.
     */
    private EnumMap<IconSize, JRadioButtonMenuItem> itemsBySize = new EnumMap<>(IconSize.class);
    private ButtonGroup sizeGroup = new ButtonGroup();

    public IconSizePopupMenu() {
        addSizeItem(IconSize.LARGE_WITH_TEXT);
        addSizeItem(IconSize.LARGE);
        addSizeItem(IconSize.SMALL);
    }

    /**
     * The default null key is passed unchanged to ToolbarAction; subclasses override it to name
     * their group.
     */
    protected String getPreferenceKey() {
        return null;
    }

    protected abstract void applySize(IconSize size);
    protected abstract IconSize currentSize();

    @Override
    public void actionPerformed(ActionEvent e) {
        // The source is cast to JMenuItem. An item that is not in the map gives a null size and is
        // ignored.
        IconSize size = findSize((JMenuItem)e.getSource());
        if (size != null) {
            applySize(size);
            String key = getPreferenceKey();
            ToolbarAction.setGroupIconSize(key, size);
            ToolbarAction.refreshButtonGroup(key);
        }
    }

    private IconSize findSize(JMenuItem menuItem) {
        // Identity search over at most three entries.
        for (Map.Entry<IconSize, JRadioButtonMenuItem> entry : itemsBySize.entrySet()) {
            if (entry.getValue() == menuItem) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void addSizeItem(IconSize size) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(size.getDisplayName());
        item.addActionListener(this);
        itemsBySize.put(size, item);
        add(item);
        sizeGroup.add(item);
    }

    @Override
    public void show(Component invoker, int x, int y) {
        // currentSize() must return one of the three sizes added in the constructor, because get
        // returns null for any other key.
        itemsBySize.get(currentSize()).setSelected(true); // Update selection
        super.show(invoker, x, y);
    }

    public void attachToToolBar(JToolBar toolBar) {
        // The trigger is checked on press, release and click because platforms differ in which
        // mouse event is the popup trigger.
        toolBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showIfPopupTrigger(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                showIfPopupTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showIfPopupTrigger(e);
            }

            private void showIfPopupTrigger(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    show(toolBar, e.getX(), e.getY());
                }
            }
        });
    }

    public void attachToMenu(JMenu menu) {
        // A Swing component has only one parent, so adding these items to the menu removes them
        // from this popup.
        for (JRadioButtonMenuItem item : itemsBySize.values()) {
            menu.add(item);
        }
        menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Same selection sync as in show, done here because the items are now shown
                // through the menu's own popup.
                itemsBySize.get(currentSize()).setSelected(true);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

    }
}
