/*
 * Dialog that shows a BookmarkView for the session's TelemetryView section under a label, with the
 * secondary button hidden. The list is refreshed each time the dialog is shown.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.bookmarks.BookmarkView;
import com.zendeno.frontend.export.ViewWrapper;
import com.zendeno.frontend.views.TelemetryView;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EditBookmarksDialog extends ViewWrapper
{
    private static final String EDIT_BOOKMARKS_KEY = "zendeno.views.common.editBookmarks";
    private BookmarkView bookmarkList;

    public EditBookmarksDialog(FrontendFrame frame)
    {
        super(frame);

        // createContent reads bookmarkList, so it is assigned before initView runs.
        bookmarkList = new BookmarkView(frame.getSessionView().findSection(TelemetryView.class));
        bookmarkList.chooseOutputFile();
        initView();

        getSecondaryButton().setVisible(false);
    }

    @Override
    protected String getTitle()
    {
        return EDIT_BOOKMARKS_KEY;
    }

    @Override
    protected String getDescription()
    {
        return "Edit Bookmarks";
    }

    @Override
    protected JComponent createContent()
    {
        // One growing column; the second row grows, so the list takes all the height below the
        // label.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[][grow]"));
        panel.add(new JLabel("Available bookmarks:"), "wrap");
        panel.add(bookmarkList, "grow");
        return panel;
    }

    @Override
    protected int getDefaultWidth()
    {
        return 650;
    }

    @Override
    protected int getDefaultHeight()
    {
        return 500;
    }

    @Override
    public void setShown(boolean shown)
    {
        if (shown)
        {
            // Refreshing before the superclass shows the dialog makes bookmarks added since the
            // last opening appear.
            bookmarkList.refreshView();
        }
        super.setShown(shown);
    }
}
