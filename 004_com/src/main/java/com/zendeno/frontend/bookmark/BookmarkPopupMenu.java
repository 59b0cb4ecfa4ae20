/*
 * Popup menu for bookmark-capable views: it offers add, edit and delete bookmark items when the
 * view has bookmark operations, plus a zoom submenu and view-level entries. show records the x
 * coordinate of the click and looks up the bookmark there before the menu appears. actionPerformed
 * later acts on that stored position and bookmark, so the two calls share menuRow and bookmark as
 * state. Deleting a bookmark first asks the user to confirm in a yes/no dialog.
 */
package com.zendeno.frontend.bookmark;

import com.welneria.framework.gui.DialogButtons;
import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.display.base.BaseMenuController;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Popup menu for bookmarks and other views.
 */
public abstract class BookmarkPopupMenu extends BaseMenuController implements ActionListener
{
    public static final String ADD_BOOKMARK_HERE = "addBookmarkHere";
    public static final String DELETE_BOOKMARK = "deleteBookmark";
    public static final String EDIT_BOOKMARK = "editBookmark";

    private static final Icon addBookmarkHereIcon = FrontendUtil.loadImage("bookmark_add_here_16.png");
    private static final Icon deleteBookmarkIcon = FrontendUtil.loadImage("bookmark_delete_16.png");

    private AbstractBookmarkView view;
    private JMenuItem addHereItem;
    private JMenuItem deleteItem;
    private JMenuItem editItem;
    /**
     * Holds the x coordinate passed to the last show call; it is turned into a row index only for
     * the canAddBookmark check.
     */
    private int menuRow;

    /**
     * Bookmark found at the click position in show, or null; read later by the edit and delete
     * actions.
     */
    private Bookmark bookmark;

    protected BookmarkPopupMenu(AbstractBookmarkView view)
    {
        this.view = view;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        // Actions are read at click time; the bookmark items are only added to the menu when this
        // was non-null during buildPopupMenu.
        BookmarkOperations bookmarkActions = view.getBookmarkActions();
        if (src == addHereItem)
        {
            bookmarkActions.addBookmark(menuRow);
        }
        else if (src == editItem)
        {
            // The edit item is enabled only when show found a bookmark at the click position.
            bookmarkActions.editBookmark(bookmark);
        }
        else if (src == deleteItem)
        {
            // Guards the dialog text, which reads the bookmark's name.
            if (bookmark != null)
            {
                // The bookmark is deleted only if the user confirms the question, whose message
                // includes the bookmark's name.
                if (DialogUtil.showOptionDialog(view.getOwnerWindow(), Messages.getString("confirm.delete.alert"),
                                              FrontendMessages.getMessage("delete.bookmark.0.message", bookmark.getName()),
                                              DialogButtons.YES, DialogButtons.NO, JOptionPane.QUESTION_MESSAGE).isConfirmed())
                {
                    bookmarkActions.deleteBookmark(bookmark);
                }
            }
        }
    }

    @Override
    public void show(Component invoker, int x, int y)
    {
        // State is stored before super.show because the item actions read menuRow and bookmark
        // after the menu is open.
        menuRow = x;
        // For example, a click at x = 120 stores 120; getRowIndex maps it to the index used by
        // canAddBookmark, while getBookmark below receives the raw 120.
        int index = view.getBaseView().getRowIndex(menuRow);
        BookmarkOperations actions = view.getBookmarkActions();
        // Without bookmark operations the item states are left as they are; those items are only
        // added to the menu when operations exist.
        if (actions != null)
        {
            addHereItem.setEnabled(actions.canAddBookmark(index));

            bookmark = actions.getBookmark(menuRow, 5);
            // Edit and delete share one enabled state: both are on only when a bookmark was found.
            boolean bookmarkSelected = bookmark != null;
            editItem.setEnabled(bookmarkSelected);
            deleteItem.setEnabled(bookmarkSelected);
        }
        super.show(invoker, x, y);
    }

    protected AbstractBookmarkView getView()
    {
        return view;
    }

    protected int getMenuRow()
    {
        return menuRow;
    }

    /**
     * Returns the same view as getView.
     */
    protected AbstractBookmarkView getViewInstance()
    {
        return view;
    }

    @Override
    protected void buildPopupMenu(MenuBuilder builder)
    {
        // All three items are always created so actionPerformed can compare event sources, but
        // they are only added below when the view has bookmark operations.
        addHereItem = new JMenuItem(FrontendMessages.getMessage("add.bookmark.here.action"),
                                    addBookmarkHereIcon);
        addHereItem.addActionListener(this);
        addHereItem.setName(ADD_BOOKMARK_HERE);
        deleteItem = new JMenuItem(FrontendMessages.getMessage("delete.bookmark.action"), deleteBookmarkIcon);
        deleteItem.addActionListener(this);
        deleteItem.setName(DELETE_BOOKMARK);
        editItem = new JMenuItem(FrontendMessages.getMessage("edit.bookmark.action"), FrontendUtil.spacerIcon);
        editItem.addActionListener(this);
        editItem.setName(EDIT_BOOKMARK);

        if (view.getBookmarkActions() != null)
        {
            // The same priority keeps the three bookmark items together, with a separator after
            // them.
            builder.addItem(addHereItem, MenuBuilder.PRIORITY_HIGH + 30);
            builder.addItem(deleteItem, MenuBuilder.PRIORITY_HIGH + 30);
            builder.addItem(editItem, MenuBuilder.PRIORITY_HIGH + 30);
            builder.addSeparator(MenuBuilder.PRIORITY_HIGH + 30);
        }

        // The zoom submenu reuses the graph's own zoom actions rather than new ones.
        JMenu zoomMenu = new PopupMenuItem(Messages.getString("zoom.menu"));
        zoomMenu.setIcon(FrontendUtil.spacerIcon);

        GraphPanel v = view.getBaseView();
        zoomMenu.add(v.getZoomInAction());
        zoomMenu.add(v.getZoomOutAction());
        zoomMenu.add(v.getZoomResetAction());

        builder.addItem(zoomMenu, MenuBuilder.PRIORITY_NORMAL + 50);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);

        // View-level entries share the PRIORITY_NORMAL + 50 group with the zoom submenu, split by
        // separators.
        builder.addItem(view.getViewItem(), MenuBuilder.PRIORITY_NORMAL + 50);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        builder.addAction(view.getOwner().getViewAction(), MenuBuilder.PRIORITY_NORMAL + 50);
    }
}
