/*
 * Provides a modal dialog for editing one bookmark's label, color and dashed flag through a
 * BookmarkPropertiesPanel. The caller passes the bookmark to setBookmark, then shows the dialog.
 * setVisible(true) copies the bookmark's values into the panel, and the overridden cancel checks
 * the description and writes the panel's values back into the same Bookmark object. The panel is
 * created in createButtons and returned by createContent, so it must exist before the content is
 * requested.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Color;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class BookmarkEditDialog extends OkCancelDialog
{

    /**
     * Any window that is not an AppFrame is cast to AppDialog, so any other Window type throws
     * ClassCastException.
     */
    public static BookmarkEditDialog createFor(Window ancestor)
    {
        if(ancestor instanceof AppFrame)
            return new BookmarkEditDialog((AppFrame)ancestor);
        else
            return new BookmarkEditDialog((AppDialog)ancestor);
    }

    private BookmarkEditDialog(AppDialog parent)
    {
        super(parent);
        buildDialog();
    }

    private BookmarkEditDialog(AppFrame parent)
    {
        super(parent);
        buildDialog();
    }

    public void setBookmark(Bookmark bookmark)
    {
        this.bookmark = bookmark;
    }

    @Override
    protected String getHelpKey()
    {
        return "zendeno.views.common.editBookmarks";
    }

    @Override
    protected String getDialogTitle2()
    {
        return "Edit Bookmark";
    }

    @Override
    protected void createButtons()
    {
        super.createButtons();
        // A null style component and false make the panel report isStyled as false, and it has no
        // target component.
        propertiesPanel = new BookmarkPropertiesPanel((JComponent)null, false);
        propertiesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Bookmark Properties"), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        // Black is the starting chooser color, and it stays so for bookmarks without a color until
        // another color is loaded.
        propertiesPanel.setSelectedColor(Color.BLACK);
    }

    @Override
    protected JComponent createContent()
    {
        return propertiesPanel;
    }

    @Override
    protected int getContentWidth()
    {
        return 400;
    }

    @Override
    protected int getContentHeight()
    {
        return -1;
    }

    @Override
    public void setVisible(boolean show)
    {
        // setBookmark must have been called first, or bookmark is null here and reading its label
        // fails.
        if(show)
        {
            propertiesPanel.setDescription(bookmark.getLabel());
            boolean hasColor = bookmark.hasColor();
            propertiesPanel.setCustomColorMode(hasColor);
            // Without a bookmark color the chooser keeps whatever it last showed, black on first
            // use, but it is disabled in default mode.
            if(hasColor)
                propertiesPanel.setSelectedColor(bookmark.getColor());
            propertiesPanel.setDashed(bookmark.isDashed());
        }
        super.setVisible(show);
    }

    @Override
    protected void cancel()
    {
        // getDescription trims, so a description of only spaces also keeps the dialog open and
        // returns focus to the field.
        if(propertiesPanel.getDescription().length() == 0)
        {
            propertiesPanel.focusDescription();
            FrontendUtil.showMessage(this, "Please enter a description.", 2);
            return;
        } else
        {
            bookmark.setLabel(propertiesPanel.getDescription());
            // Default mode stores a null color, so the bookmark no longer has a custom color.
            bookmark.setColor(propertiesPanel.isCustomColor() ? propertiesPanel.getSelectedColor() : null);
            bookmark.setDashed(Boolean.valueOf(propertiesPanel.isDashed()));
            super.cancel();
            return;
        }
    }

    private static final String DIALOG_KEY = "zendeno.views.common.editBookmarks";
    private BookmarkPropertiesPanel propertiesPanel;
    private Bookmark bookmark;
}
