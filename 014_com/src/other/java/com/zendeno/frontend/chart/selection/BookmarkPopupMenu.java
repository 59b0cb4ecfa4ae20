/*
 * Context menu for a chart position, with add, edit and delete bookmark items plus zoom, chart and
 * view entries. populate creates the items and registers this menu as their listener; show depends
 * on those items existing. show stores the clicked position, asks the host's legend whether a
 * bookmark can be added there and whether one already exists, and enables the items to match.
 * actionPerformed then acts on the stored position and bookmark through the legend.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.widgets.MenuBase;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public abstract class BookmarkPopupMenu extends MenuBase implements ActionListener
{
    public static final String ADD_BOOKMARK_HERE = "addBookmarkHere";
    public static final String DELETE_BOOKMARK = "deleteBookmark";
    public static final String EDIT_BOOKMARK = "editBookmark";

    /**
     * Loaded once per class and shared by every instance.
     */
    private static final Icon addIcon = IconLoader.loadImage("bookmark_add_here_16.png");
    private static final Icon deleteIcon = IconLoader.loadImage("bookmark_delete_16.png");

    private ChartHost host;
    private JMenuItem addItem;
    private JMenuItem deleteItem;
    private JMenuItem editItem;
    /**
     * Set by show and read by actionPerformed: the position passed as rowIndex and the bookmark
     * found there, which is null when none is found.
     */
    private int rowIndex;
    private Bookmark bookmark;

    protected BookmarkPopupMenu(ChartHost host) {
        this.host = host;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        DetailPanel detail = host.getLegend();

        if (source == addItem) {
            detail.addBookmark(rowIndex);
        } else if (source == editItem) {
            detail.editBookmark(bookmark);
        } else if ((source == deleteItem) && (bookmark != null)) {
            YesNo answer = IconLoader.showEnumOption(host.getDialogParent(), "Confirm delete", "Really delete bookmark '" + bookmark.getLabel() + "' ?", YesNo.YES, YesNo.NO, 3);

            if (answer.isYes()) detail.deleteBookmark(bookmark);
        }
    }

    @Override
    public void show(Component component, int rowIndex, int y) {
        this.rowIndex = rowIndex;
        // Converted to the chart's time index, which is used only for the canAddBookmark check.
        int index = host.getChart().getTimeAt(this.rowIndex);

        DetailPanel detail = host.getLegend();
        // With no legend, the enabled states and the stored bookmark keep their values from the
        // previous show.
        if (detail != null) {
            addItem.setEnabled(detail.canAddBookmark(index));

            bookmark = detail.findBookmark(this.rowIndex, 5);
            boolean bookmarkFound = bookmark != null;
            // Edit and delete are usable only when a bookmark was found at the position.
            editItem.setEnabled(bookmarkFound);
            deleteItem.setEnabled(bookmarkFound);
        }

        super.show(component, rowIndex, y);
    }

    protected ChartHost getHost() {
        return host;
    }

    protected int getRowIndex() {
        return rowIndex;
    }

    protected ChartHost getContext() {
        return host;
    }

    @Override
    protected void populate(MenuBuilder builder) {
        addItem = new JMenuItem("Add Bookmark Here", addIcon);
        addItem.addActionListener(this);
        addItem.setName(ADD_BOOKMARK_HERE);

        deleteItem = new JMenuItem("Delete Bookmark", deleteIcon);
        deleteItem.addActionListener(this);
        deleteItem.setName(DELETE_BOOKMARK);

        editItem = new JMenuItem("Edit Bookmark", IconLoader.emptyIcon);
        editItem.addActionListener(this);
        editItem.setName(EDIT_BOOKMARK);

        // The bookmark items and their separator are added only if the host has a legend at the
        // time the menu is populated.
        if (host.getLegend() != null) {
            builder.add(addItem, MenuBuilder.GROUP_EDIT);
            builder.add(deleteItem, MenuBuilder.GROUP_EDIT);
            builder.add(editItem, MenuBuilder.GROUP_EDIT);

            builder.addSeparator(MenuBuilder.GROUP_EDIT);
        }

        JMenu submenu = new KeyBindings("Zoom");
        submenu.setIcon(IconLoader.emptyIcon);
        submenu.add(host.getHorizontalZoomAction());
        submenu.add(host.getVerticalZoomAction());
        submenu.add(host.getFullZoomAction());

        // The zoom submenu, chart item and view item are added with or without a legend, separated
        // from each other, all at PRIORITY_NORMAL + 50.
        builder.add(submenu, MenuBuilder.PRIORITY_NORMAL + 50);

        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        builder.add(host.getChartMenuItem(), MenuBuilder.PRIORITY_NORMAL + 50);

        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        builder.add(host.getView().getViewMenuItem(), MenuBuilder.PRIORITY_NORMAL + 50);
    }
}
