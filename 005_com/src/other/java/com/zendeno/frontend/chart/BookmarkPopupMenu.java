/*
 * Popup menu for a chart's time ruler offering add, edit and delete of bookmarks, a zoom submenu
 * and the view's and model's own menu items. show stores the click x, refreshes which bookmark
 * items are enabled and remembers the bookmark hit at the click, and actionPerformed later acts on
 * those stored values. populate creates the bookmark items each time but adds them only when the
 * view has a data source, and adds the zoom submenu only when the ruler allows zooming.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.InitializableMenu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public abstract class BookmarkPopupMenu extends InitializableMenu implements ActionListener {

    public static final String ADD_HERE_NAME = "addBookmarkHere";
    public static final String DELETE_NAME = "deleteBookmark";
    public static final String EDIT_NAME = "editBookmark";

    private static final Icon addHereIcon = DialogUtil.getIcon("bookmark_add_here_16.png");
    private static final Icon deleteIcon = DialogUtil.getIcon("bookmark_delete_16.png");

    private PopupChartPanel<?, ?> view;
    private JMenuItem addHereItem;
    private JMenuItem deleteItem;
    private JMenuItem editItem;
    /**
     * Last x passed to show; read by actionPerformed and checkInitialized.
     */
    private int clickX;
    /**
     * Bookmark found at the last click, or null; edit and delete act on it.
     */
    private TimelineMarker bookmark;

    protected BookmarkPopupMenu(PopupChartPanel<?, ?> view) {
        this.view = view;
    }

    /**
     * Dispatches on which item fired; deletion asks for confirmation showing the bookmark text and
     * removes it only on an affirmative answer.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        ChartDataSource dataSource = view.getDataSource();
        if (source == addHereItem) {
            dataSource.selectRow(clickX);
        } else if (source == editItem) {
            dataSource.selectItem(bookmark);
        } else if (source == deleteItem) {
            if (bookmark != null) {
                if (Resources.showConfirm(
                            view.getParentWindow(),
                            Messages.getString("confirm.delete.alert"),
                            FrontendMessages.getMessage("delete.bookmark.0.message", new Object[]{bookmark.getText()}),
                            ConfirmChoice3.YES, ConfirmChoice3.NO,
                            3).isAffirmative()) {
                    dataSource.removeItem(bookmark);
                }
            }
        }
    }

    @Override
    public void show(Component component, int x, int y) {
        clickX = x;
        // The ruler converts the click x to a column for the selection check, while the bookmark
        // lookup uses the raw x.
        int column = ((AbstractTimeRuler) view.getRuler()).toPixel(clickX);
        ChartDataSource dataSource = view.getDataSource();
        // Item states change only when a data source exists; otherwise they keep the state set at
        // an earlier show.
        if (dataSource != null) {
            addHereItem.setEnabled(dataSource.isSelected(column));
            bookmark = dataSource.getItem(clickX, 5);
            boolean itemHit = bookmark != null;
            editItem.setEnabled(itemHit);
            deleteItem.setEnabled(itemHit);
        }
        super.show(component, x, y);
    }

    protected PopupChartPanel buildMenu() {
        return view;
    }

    protected int checkInitialized() {
        return clickX;
    }

    @Override
    protected void populate(MenuBuilder builder) {
        addHereItem = new JMenuItem(
            FrontendMessages.getMessage("add.bookmark.here.action"), addHereIcon);
        addHereItem.addActionListener(this);
        addHereItem.setName(ADD_HERE_NAME);
        deleteItem = new JMenuItem(
            FrontendMessages.getMessage("delete.bookmark.action"), deleteIcon);
        deleteItem.addActionListener(this);
        deleteItem.setName(DELETE_NAME);
        editItem = new JMenuItem(
            FrontendMessages.getMessage("edit.bookmark.action"), FrontendUtil.defaultIcon);
        editItem.addActionListener(this);
        editItem.setName(EDIT_NAME);

        if (view.getDataSource() != null) {
            builder.addItem(addHereItem, MenuBuilder.PRIORITY_MEDIUM);
            builder.addItem(deleteItem, MenuBuilder.PRIORITY_MEDIUM);
            builder.addItem(editItem, MenuBuilder.PRIORITY_MEDIUM);
            builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        }

        // The zoom actions come from the ruler, which is cast to AbstractTimeRuler to reach them.
        if (buildMenu().getRuler().isZoomAllowed()) {
            JMenu zoomMenu = new ShortcutMenu(Messages.getString("zoom.menu"));
            zoomMenu.setIcon(FrontendUtil.defaultIcon);
            AbstractTimeRuler ruler = (AbstractTimeRuler) view.getRuler();
            zoomMenu.add(ruler.getZoomInAction());
            zoomMenu.add(ruler.getZoomOutAction());
            zoomMenu.add(ruler.getZoomFitAction());
            builder.addItem(zoomMenu, MenuBuilder.PRIORITY_HIGH);
            builder.addSpacer(MenuBuilder.PRIORITY_HIGH);
        }
        // The view's and the model's menu items are always added, at high priority with a spacer
        // between them.
        builder.addItem(view.getMenuItem(), MenuBuilder.PRIORITY_HIGH);
        builder.addSpacer(MenuBuilder.PRIORITY_HIGH);
        builder.addItem(view.getModel().getMenuItem(), MenuBuilder.PRIORITY_HIGH);
    }
}
