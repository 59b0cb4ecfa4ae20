package com.welneria.framework.gui;

import com.welneria.framework.common.IconSize;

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

public abstract class IconSizeMenu extends PopupMenuSource implements ActionListener {

    /**
     * The EnumMap iterates in enum order, so attachToMenu() adds items in IconSize declaration
     * order, not the order they were added.
     */
    private EnumMap<IconSize, JRadioButtonMenuItem> iconSizes = new EnumMap<IconSize, JRadioButtonMenuItem>(IconSize.class);
    private ButtonGroup sizeGroup = new ButtonGroup();

    public IconSizeMenu() {
        super();

        addSizeItem(IconSize.LARGE_WITH_TEXT);
        addSizeItem(IconSize.LARGE);
        addSizeItem(IconSize.SMALL);
    }

    /**
     * Called by this class when the user changes the icon size to a different group/key from the
     * menu.
     *
     */
    protected abstract void setIconSize(IconSize size);

    protected abstract IconSize getIconSize();

    /**
     * Defaults to null, but subclasses can provide their own key.
     */
    protected String getPreferenceKey() {
        return null;
    }

    /**
     * Handles radio button select.
     */
    public void actionPerformed(ActionEvent e) {
        // Every item has a size, so findSize returns null only for a source that isn't one of this
        // menu's items.
        IconSize size = findSize((JMenuItem) e.getSource());

        if (size != null) {
            setIconSize(size);
            String key = getPreferenceKey();
            // With the default preference key this passes null to ActionBinder.
            ActionBinder.setGroupSize(key, size);
            ActionBinder.refreshGroup(key);
        }
    }

    /**
     * Finds the size key for the given menu item.
     */
    private IconSize findSize(JMenuItem source) {
        for (Map.Entry<IconSize, JRadioButtonMenuItem> entry : iconSizes.entrySet()) {
            if (entry.getValue() == source) return entry.getKey();
        }

        return null;
    }

    /**
     * Adds the given item as a menu as well as a button in the radio group.
     *
     */
    private void addSizeItem(IconSize size) {
        JRadioButtonMenuItem mi = new JRadioButtonMenuItem(size.getDisplayName());

        mi.addActionListener(this);
        iconSizes.put(size, mi);
        add(mi);
        sizeGroup.add(mi);
    }

    @Override
    public void show(Component invoker, int x, int y) {
        // getIconSize() must return one of LARGE_WITH_TEXT, LARGE or SMALL; any other value gives
        // a null lookup and a NullPointerException.
        iconSizes.get(getIconSize()).setSelected(true);
        super.show(invoker, x, y);
    }

    /**
     * Adds a mouse listener to the given toolbar. When the user right-clicks on the toolbar, we show
     * this menu.
     */
    public void attachToToolBar(final JToolBar toolBar) {
        toolBar.addMouseListener(
                new MouseAdapter() {
                    // Checks press, release and click because platforms differ in which mouse
                    // event is the popup trigger.
                    public void mouseClicked(MouseEvent e) {
                        showPopupIfTriggered(e);
                    }

                    public void mousePressed(MouseEvent e) {
                        showPopupIfTriggered(e);
                    }

                    public void mouseReleased(MouseEvent e) {
                        showPopupIfTriggered(e);
                    }

                    private void showPopupIfTriggered(MouseEvent e) {
                        if (e.isPopupTrigger())
                            IconSizeMenu.this.show(toolBar, e.getX(), e.getY());
                    }
                });
    }

    /**
     * Simply adds our menu items to the sub menu.
     */
    public void attachToMenu(JMenu profileMenu) {
        // Moves the same item instances into the given menu; a Swing component has a single
        // parent, so they are removed from this popup.
        for (JRadioButtonMenuItem mi : iconSizes.values()) profileMenu.add(mi);

        // Select the current size whenever the menu is opened.
        profileMenu
                .getPopupMenu()
                .addPopupMenuListener(
                        new PopupMenuListener() {

                            @Override
                            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                                iconSizes.get(getIconSize()).setSelected(true);
                            }

                            @Override
                            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

                            @Override
                            public void popupMenuCanceled(PopupMenuEvent e) {}
                        });
    }
}
