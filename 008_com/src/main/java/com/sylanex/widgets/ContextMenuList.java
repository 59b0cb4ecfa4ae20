package com.sylanex.widgets;

import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.ExtendedList;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.ListModel;

/**
 * List that shows a subclass-built context menu on the platform popup trigger and reports left
 * double-clicks.
 */
public abstract class ContextMenuList extends ExtendedList {
    private JPopupMenu popupMenu;

    /**
     * Builds new extended list providing popup menu of derived classes.
     */
    public ContextMenuList() {
        installMouseListener();
    }

    /**
     * Builds new extended list providing popup menu of derived classes.
     * 
     * @param listData initial list data
     */
    protected ContextMenuList(Vector<?> listData) {
        super(listData);
        installMouseListener();
    }

    /**
     * Builds new extended list providing popup menu of derived classes.
     *
     * @param dataModel initial list data model
     */
    protected ContextMenuList(ListModel dataModel) {
        super(dataModel);
        installMouseListener();
    }

    /**
     * Builds new extended list providing popup menu of derived classes.
     *
     * @param listData list data to populate list with
     */
    protected ContextMenuList(Object[] listData) {
        super(listData);
        installMouseListener();
    }

    private void installMouseListener() {
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                // Pressed, released and clicked are all checked because platforms raise the popup
                // trigger on different events.
                handlePopupTrigger(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                handlePopupTrigger(event);
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // Some systems want popup trigger in mouse pressed or mouse released
                // so we must listen to all.
                handlePopupTrigger(event);

                // Record double-click.
                if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2) {
                    onDoubleClick();
                }
            }
        });
    }
    
    protected void onDoubleClick() {
    }

    protected abstract void buildPopupMenu(MenuBuilder builder);

    private void handlePopupTrigger(final MouseEvent event) {
        // If not a contextual menu-trigger event
        if (!event.isPopupTrigger()) {
            return;
        }

        // Select the list item under the point, if any...
        if (!selectItemAt(event.getPoint())) {
            return;
        }

        // Build the menu on first use and show it at the point.
        ensurePopupMenu();
        popupMenu.show((Component) event.getSource(), event.getX(), event.getY());
    }

    /**
     * Select item at point.
     *
     * @param p point within the list
     * @return <code>true</code> if an item lies under the point and was selected
     */
    private boolean selectItemAt(Point p) {
        int row = locationToIndex(p);

        // If no row under mouse...
        if (row == -1 || !getCellBounds(row, row).contains(p)) {
            return false;
        }

        // Pick the row to which event occurred.
        setSelectedIndex(row);
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Popup menu creation methods.
    ////////////////////////////////////////////////////////////////////////////////
    private void ensurePopupMenu() {
        // Built once and reused; later changes in buildPopupMenu output are not picked up.
        if (popupMenu == null) {
            popupMenu = new DefaultPopupMenu();
            MenuBuilder builder = new MenuBuilder();
            buildPopupMenu(builder);
            builder.populatePopup(popupMenu);
        }
    }
}
