/*
 * Row editor for a bookmark action that keeps its fields in a BookmarkPropertiesPanel.
 * createComponents builds the panel; loadFromModel copies description, custom-color flag, color
 * and dashed flag from the action into it, and saveToModel copies the same four back. The panel
 * must exist before load, save, refresh or a property change is handled, because each of them uses
 * it.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.config.trigger.actions.BookmarkAction;
import com.zendeno.frontend.views.toolbar.bookmarks.BookmarkPropertiesPanel;

import java.awt.Color;

import javax.swing.JComponent;

public class BookmarkActionEditor extends ActionEditor {
    private BookmarkPropertiesPanel editor;

    public BookmarkActionEditor(ActionTableModel model) {
        super(model);
    }

    @Override
    public void onPropertyChanged(String name) {
        super.onPropertyChanged(name);

        // Only a change named description moves focus to the description field; a null name throws
        // here after the base handler runs.
        if (name.equals("description"))
            editor.focusDescription();
    }

    @Override
    protected void saveToModel() {
        super.saveToModel();

        BookmarkAction bookmarkAction = getBookmarkAction();
        bookmarkAction.setDescription(editor.getDescription());
        bookmarkAction.setCustomColor(editor.isCustomColor());
        bookmarkAction.setColor(editor.getColor());
        bookmarkAction.setDashed(editor.isDashed());
    }

    @Override
    protected void loadFromModel() {
        super.loadFromModel();

        BookmarkAction bookmarkAction = getBookmarkAction();
        editor.setDescription(bookmarkAction.getDescription());
        editor.setCustomColor(bookmarkAction.isCustomColor());
        Color color = bookmarkAction.getColor();

        editor.setColor(color);
        editor.setDashed(bookmarkAction.isDashed());
    }

    @Override
    public void refresh() {
        super.refresh();

        editor.refresh();
    }

    private BookmarkAction getBookmarkAction() {
        return (BookmarkAction) getItem();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // The panel is constructed with this editor passed to it, and getEditorComponent returns
        // that same instance.
        editor = new BookmarkPropertiesPanel(this);
    }

    @Override
    protected JComponent getEditorComponent() {
        return editor;
    }
}
