/*
 * Edits an AddBookmark action through one embedded BookmarkPropertiesPanel, which is also the
 * whole panel. loadFromAction copies the description, custom-colour flag, colour and dashed style
 * into the pane, and applyToAction copies them back. Both run after the base class step. The pane
 * is created in createComponents and disposed together with this panel.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.frontend.bookmarks.BookmarkPropertiesPanel;
import com.zendeno.trigger.action.AddBookmark;

import java.awt.Color;

import javax.swing.JComponent;

public class DescriptionActionPanel extends ActionPanel {
    private BookmarkPropertiesPanel descriptionPane;

    public DescriptionActionPanel(ActionListPanel p) { super(p); }

    @Override
    public void onPropertyChanged(String property) {
        super.onPropertyChanged(property);
        if (property.equals("description")) {
            descriptionPane.isSkinEnabled();
        }
    }

    @Override
    protected void applyToAction() {
        super.applyToAction();
        // getConfig casts the current action, so this panel only works for AddBookmark actions;
        // any other type throws ClassCastException.
        AddBookmark b = getConfig();
        b.setDescription(descriptionPane.getDescription());
        b.setUseCustomColor(descriptionPane.isCustomColor());
        b.setCustomColor(descriptionPane.getColor());
        b.setDashed(descriptionPane.isDashed());
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();
        AddBookmark b = getConfig();
        descriptionPane.setDescription(b.getDescription());
        descriptionPane.setCustomColor(b.isUseCustomColor());
        Color c = b.getCustomColor();
        descriptionPane.setColor(c);
        descriptionPane.setDashed(b.isDashed());
    }

    @Override
    public void dispose() {
        super.dispose();
        descriptionPane.dispose();
    }

    private AddBookmark getConfig() {
        return (AddBookmark) getAction();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // createPanel returns this field, so it must be built here first.
        descriptionPane = new BookmarkPropertiesPanel(this, true);
    }

    @Override
    protected JComponent createPanel() {
        return descriptionPane;
    }
}
