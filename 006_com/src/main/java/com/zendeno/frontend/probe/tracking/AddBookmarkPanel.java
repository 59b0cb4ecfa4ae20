/*
 * Edits an AddBookmarkAction through a BookmarkPropertiesPanel, which holds the description, the
 * custom-color flag, the color and the dashed flag. build copies these from the action into the
 * panel. commit copies them back before the superclass commit runs.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.action.AddBookmarkAction;
import com.zendeno.frontend.bookmarks.BookmarkPropertiesPanel;

import java.awt.Color;

import javax.swing.JComponent;

public class AddBookmarkPanel 
    extends ActionPanel
{
    private BookmarkPropertiesPanel descriptionEditor;
    
    public AddBookmarkPanel(ActionEditor host) {
        super(host);
    }

    /**
     * Receiving the label "description" moves focus into the description field.
     */
    @Override
	public void setLabel(String text) {
        super.setLabel(text);
        if (text.equals("description"))
            descriptionEditor.focusDescription();
    }

    @Override
	public void commit() {
        AddBookmarkAction action = getAction();
        action.setDescription(descriptionEditor.getDescription());
        action.setUseCustomColor(descriptionEditor.isCustomColor());
        action.setCustomColor(descriptionEditor.getSelectedColor());
        action.setDashed(descriptionEditor.isDashed());
        super.commit();
    }

    @Override
	protected void build() {
        super.build();
        AddBookmarkAction action = getAction();
        descriptionEditor.setDescription(action.getDescription());
        descriptionEditor.setCustomColorMode(action.isUseCustomColor());
        Color color = action.getCustomColor();
        descriptionEditor.setSelectedColor(color);
        descriptionEditor.setDashed(action.isDashed());
    }

    private AddBookmarkAction getAction() {
        return (AddBookmarkAction) getItem();
    }

    /**
     * The properties panel is created here, so setLabel, build, commit and createExtraComponent
     * all need this method to have run first.
     */
    @Override
	protected void initCellRenderer() {
        super.initCellRenderer();
        descriptionEditor = new BookmarkPropertiesPanel(this, true);
    }
    
    @Override
	protected JComponent createExtraComponent() {
        return descriptionEditor;
    }
}
