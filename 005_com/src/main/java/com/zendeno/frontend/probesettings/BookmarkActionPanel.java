/*
 * Edits an add-bookmark action through an embedded BookmarkPropertiesPanel, which is created in
 * initRenderer and returned as the panel's content. ensureBuilt copies the description,
 * custom-color flag, color and dashed-line flag from the action into it, and updateColors copies
 * the same four back. A new field must be added to both methods to round-trip.
 */
package com.zendeno.frontend.probesettings;

import com.zendeno.frontend.bookmarks.view.BookmarkPropertiesPanel;
import com.zendeno.probe.action.AddBookmarkAction;

import java.awt.Color;

import javax.swing.JComponent;

public class BookmarkActionPanel extends ActionPanel {

    private BookmarkPropertiesPanel bookmarkEditor;

    public BookmarkActionPanel(ActionTableModel owner) {
        super(owner);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // A title of exactly "description" also moves focus into the description field; any other
        // title is only passed to super.
        if (title.equals("description")) bookmarkEditor.focusDescription();
    }

    @Override
    protected void updateColors() {
        super.updateColors();

        AddBookmarkAction action = getAction2();
        action.setDescription(bookmarkEditor.getDescription());
        action.setCustomColor(bookmarkEditor.isCustomColor());
        action.setColor(bookmarkEditor.getColor());
        action.setDashedLine(bookmarkEditor.isDashedLine());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();

        AddBookmarkAction action = getAction2();
        bookmarkEditor.setDescription(action.getDescription());
        bookmarkEditor.setCustomColor(action.isCustomColor());
        Color color = action.getColor();
        bookmarkEditor.setColor(color);
        bookmarkEditor.setDashedLine(action.isDashedLine());
    }

    @Override
    public void makeTransparent() {
        super.makeTransparent();
        bookmarkEditor.applyTransparency();
    }

    private AddBookmarkAction getAction2() {
        return (AddBookmarkAction)getValue();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // The other overrides dereference bookmarkEditor, so they depend on this having run first.
        bookmarkEditor = new BookmarkPropertiesPanel(this);
    }

    @Override
    protected JComponent isTransparent() {
        return bookmarkEditor;
    }

}
