/*
 * Edits one bookmark's description, colour and dashed style through a BookmarkPropertiesPanel.
 * setBookmark must be called before showing, because setVisible(true) copies the bookmark's values
 * into the panel, and initialize writes the panel's values back only when the description is not
 * blank.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.calltree.Bookmark;
import com.zendeno.frontend.IconLoader;

import java.awt.Color;
import java.awt.Window;

import javax.swing.JComponent;

public class BookmarkEditDialog extends AbstractDialog {

    private BookmarkPropertiesPanel propertiesPanel;

    private Bookmark bookmark;

    public BookmarkEditDialog(Window window) {
        super(window);
        initDialog();
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    protected String getDialogTitle() {
        return "Edit Bookmark";
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        propertiesPanel = new BookmarkPropertiesPanel(null, false);
        SwingLafUtils.setTitledBorder(propertiesPanel, "Bookmark Properties");
        // Black is the chooser's starting colour; since setVisible overwrites it only for
        // bookmarks with a custom colour, a reused dialog otherwise keeps the last colour shown.
        propertiesPanel.setColor(Color.BLACK);
    }

    @Override
    protected JComponent computeSize() {
        return propertiesPanel;
    }

    @Override
    protected int getDialogWidth() {
        return 400;
    }

    @Override
    protected int getDialogHeight() {
        return -1;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            propertiesPanel.setDescription(bookmark.getDescription());
            boolean hasCustomColor = bookmark.hasCustomColor();
            propertiesPanel.setCustomColor(hasCustomColor);
            if (hasCustomColor)
                propertiesPanel.setColor(bookmark.getColor());
            propertiesPanel.setDashed(bookmark.isDashed());
        }
        super.setVisible(visible);
    }

    @Override
    protected void initialize() {
        // The description is trimmed, so one made only of spaces also counts as empty; the method
        // then focuses the field, shows the message and returns before super.initialize without
        // touching the bookmark.
        if (propertiesPanel.getDescription().length() == 0) {
            propertiesPanel.isSkinEnabled();
            IconLoader.showMessage(this, "Please enter a description.", null, 2);
            return;
        }
        bookmark.setDescription(propertiesPanel.getDescription());
        // Null is stored as the colour when Default is selected.
        bookmark.setColor(propertiesPanel.isCustomColor() ? propertiesPanel.getColor() : null);
        bookmark.setDashed(Boolean.valueOf(propertiesPanel.isDashed()));
        super.initialize();
    }
}
