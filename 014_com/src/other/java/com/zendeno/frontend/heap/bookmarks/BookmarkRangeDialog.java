/*
 * Dialog for choosing a contiguous range of the session's bookmarks from a table. Its OK button is
 * enabled by the table's selection listener, and the first and last selected rows give the range
 * start and end.
 */
package com.zendeno.frontend.heap.bookmarks;

import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DialogHolder;
import com.zendeno.frontend.widgets.SectionPanel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BookmarkRangeDialog
    extends DialogHolder 
{
    private BookmarkTable bookmarkTable;

    public BookmarkRangeDialog(SessionFrame sessionFrame, SectionPanel<SessionFrame> ownerModel)
    {
        super(sessionFrame);
        // Built and initialized before createDialog, so the table exists for createContent, which
        // adds it to the panel.
        bookmarkTable = new BookmarkTable(this, ownerModel);
        bookmarkTable.init();

        createDialog();
    }

    @Override
    protected String getTitle()
    {
        return "Select Bookmark Range";
    }

    @Override
    protected JComponent createContent()
    {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));

        panel.add(new JLabel("Select a bookmark interval with multiple selection:"));
        // grow lets the table take the space left by the label row, since the second layout row is
        // the one marked to grow.
        panel.add(bookmarkTable, "grow");

        return panel;
    }


    @Override
    protected int getPreferredWidth()
    {
        return 450;
    }

    @Override
    protected int getPreferredHeight() {
        return 450;
    }

    @Override
    public void setVisible2(boolean b)
    {
        // Bookmarks are reloaded each time the dialog is shown, not when it is hidden.
        if (b) bookmarkTable.refreshBookmarks();

        super.setVisible2(b);
    }

    public void setOkEnabled(boolean b)
    {
        getOkButton().setEnabled(b);
    }

    public Bookmark getRangeStart()
    {
        return bookmarkTable.getFirstSelectedObject();
    }

    public Bookmark getRangeEnd()
    {
        return bookmarkTable.getLastSelectedObject();
    }
}
