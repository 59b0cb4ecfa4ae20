/*
 * Lets the user edit one TimelineMarker's description, color and dashed-line flag through a
 * BookmarkPropertiesPanel. setBookmark must be called before setVisible(true), because showing the
 * dialog reads that marker to fill the panel. okPressed writes the panel's values back into the
 * same marker object, and only when the trimmed description is non-empty; otherwise it skips
 * super.okPressed and warns the user.
 */
package com.zendeno.frontend.bookmarks.view;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.Color;
import java.awt.Window;

import javax.swing.JComponent;

public class BookmarkEditDialog extends AbstractDialog {
    private BookmarkPropertiesPanel editorPanel;
    private TimelineMarker bookmark;

    public BookmarkEditDialog(Window window) {
        super(window);
        initialize2();
    }

    public void setBookmark(TimelineMarker bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    protected String createTitle() {
        return CommonMessages.getString("edit.bookmark.title");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Black is the chooser's starting color. Later shows only set the color for markers with a
        // custom color, so a marker without one shows whatever color the chooser last held.
        editorPanel = new BookmarkPropertiesPanel(null);
        SwingUtils.setTitledBorder(editorPanel, CommonMessages.getString("bookmark.properties.title"));
        editorPanel.setColor(Color.BLACK);
    }

    @Override
    protected JComponent getContentComponent() {
        return editorPanel;
    }

    @Override
    protected int getBaseWidth() {
        return 400;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }

    @Override
    public void setVisible(boolean b) {
        // Only showing loads the panel, and it needs a non-null bookmark; hiding just passes
        // through to the superclass.
        if (b) {
            editorPanel.setDescription(bookmark.getText());
            boolean customColor = bookmark.hasCustomColor();
            editorPanel.setCustomColor(customColor);
            // When customColor is false the chooser keeps its previous color. For example, after
            // editing a red custom marker, opening a default-colored one still shows red, but
            // disabled.
            if (customColor) {
                editorPanel.setColor(bookmark.getColor());
            }
            editorPanel.setDashedLine(bookmark.isDashed());
        }
        super.setVisible(b);
    }

    @Override
    protected void okPressed() {
        // getDescription trims, so a description of only spaces counts as empty: focus returns to
        // the field and the alert is shown.
        if (editorPanel.getDescription().length() == 0) {
            editorPanel.requestDescriptionFocus();
            DialogUtil.showMessage(this, FrontendMessages.getString("enter.description.alert"), null, 2);
        } else {
            bookmark.setText(editorPanel.getDescription());
            // Choosing the default color type passes null rather than the chooser's color, so a
            // leftover chooser value is never stored.
            bookmark.setColor(editorPanel.isCustomColor() ? editorPanel.getColor() : null);
            bookmark.setDashed(Boolean.valueOf(editorPanel.isDashedLine()));
            // Reached only after the marker has been changed in place, so callers can rely on the
            // object they passed in.
            super.okPressed();
        }
    }
}
