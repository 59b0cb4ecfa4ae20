/*
 * Hosts a BookmarkRangeTable in a managed window so the user can pick a contiguous run of
 * bookmarks, whose first and last selected entries bound the range. The constructor builds and
 * lays out the table before calling initialize, and createContent places that table in the panel.
 * Each time the dialog is shown, the table reloads the ranges and the OK button starts disabled
 * until the table's listener sees more than one selected row.
 */
package com.zendeno.frontend.bookmark.range;

import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BookmarkRangeDialog extends ManagedWindow
{
    private BookmarkRangeTable table;

    public BookmarkRangeDialog(FrontendContext sessionContext, FilterSectionPanel<FrontendContext> clientContext)
    {
        super(sessionContext);
        table = new BookmarkRangeTable(this, clientContext);
        table.refreshLayout();
        initialize();
    }

    @Override
    protected String getDialogTitle()
    {
        return HeapWalkerMessages.getString("select.bookmark.range.title");
    }

    @Override
    protected JComponent createContent()
    {
        // One column that grows, a row for the label, then a row that takes the remaining height
        // for the table.
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(HeapWalkerMessages.getString("select.bookmark.interval.label")));
        panel.add(table, "grow");
        return panel;
    }

    @Override
    protected int getDefaultWidth()
    {
        return 450;
    }

    @Override
    protected int getDefaultHeight()
    {
        return 450;
    }

    @Override
    public void setVisible2(boolean visible)
    {
        if (visible)
        {
            // Reloading happens before the superclass shows the window, so the dialog opens on
            // current bookmarks with OK disabled.
            table.refreshRange();
        }
        super.setVisible2(visible);
    }

    public void setOkEnabled(boolean b)
    {
        getOkButton().setEnabled(b);
    }

    public TimelineMarker getFirstSelectedEntry()
    {
        return table.getFirstSelectedEntry();
    }

    public TimelineMarker getLastSelectedEntry()
    {
        return table.getLastSelectedEntry();
    }
}
