/*
 * Edits the settings of an AddBookmarkAction through a single BookmarkEditor that forms the whole
 * panel body. initRenderer creates the editor. update copies the description, custom-color flag,
 * color and dashed style from the action into the editor. reset copies the same four values back
 * before calling super.reset(). Both methods need getItem() to hold an AddBookmarkAction.
 */
package com.zendeno.frontend.probes.settings;

import java.awt.Color;

import javax.swing.JComponent;

import com.zendeno.frontend.filter.bookmark.editor.BookmarkEditor;
import com.zendeno.action.AddBookmarkAction;

public class AddBookmarkPanel extends TriggerPanel {
    private BookmarkEditor descriptionEditor;

    public AddBookmarkPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void showMessage(String message) {
        super.showMessage(message);
        // Only the "description" key moves focus here; every message still reaches the superclass
        // first.
        if (message.equals("description"))
            descriptionEditor.focusDescription();
    }

    @Override
    public void reset() {
        AddBookmarkAction settings = getSettings();
        settings.setDescription(descriptionEditor.getDescription());
        settings.setUseCustomColor(descriptionEditor.isUseCustomColor());
        settings.setCustomColor(descriptionEditor.getCustomColor());
        settings.setDashed(descriptionEditor.isDashed());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        AddBookmarkAction settings = getSettings();
        descriptionEditor.setDescription(settings.getDescription());
        descriptionEditor.setUseCustomColor(settings.isUseCustomColor());
        Color customColor = settings.getCustomColor();
        descriptionEditor.setCustomColor(customColor);
        descriptionEditor.setDashed(settings.isDashed());
    }

    private AddBookmarkAction getSettings() {
        return (AddBookmarkAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // createBody returns this same instance, so it has to be built here first or the body
        // would be null.
        descriptionEditor = new BookmarkEditor(this, true);
    }

    @Override
    protected JComponent createBody() {
        return descriptionEditor;
    }
}
