/*
 * List dialog that shows found threads with their thread icons and labels its OK button to show a
 * thread. Automatic loading and the built-in filter are switched off. When a filter text is given,
 * it is shown as an HTML label in the toolbar panel. The filter is stored before initialize2()
 * runs, and the OK label is changed after it.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.ListDialog;
import com.welneria.framework.gui.TypedList;
import com.welneria.framework.gui.quicksearch.TableCellRendererBase;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JPanel;

public class ThreadFinderDialog extends ListDialog<ThreadRecord>
{
    private String threadFilter;

    /**
     * The filter is stored before initialize2() so any hook called from there, such as
     * wrapWithToolBar, sees it.
     */
    public ThreadFinderDialog(BaseFrame owner, String description, String threadFilter)
    {
        super(owner, null, CommonMessages.getString("found.threads.title"), description, 600, 400);
        this.threadFilter = threadFilter;
        initialize2();
        getOkButton().setText(CommonMessages.getString("show.thread.action"));
    }

    @Override
    protected boolean isAutoLoad()
    {
        return false;
    }

    @Override
    protected boolean hasFilter()
    {
        return false;
    }

    @Override
    protected void createButtons()
    {
        super.createButtons();

        // The renderer keeps the base cell appearance and only adds the icon that
        // ThreadCellRenderer picks for the value.
        TypedList.setCellRendererOf(getList(), new TableCellRendererBase()
        {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                          boolean hasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

                setIcon(ThreadCellRenderer.getIcon(value));

                return this;
            }
        });
    }

    @Override
    protected void wrapWithToolBar(JPanel panel)
    {
        super.wrapWithToolBar(panel);

        // Without a filter, the panel keeps only what the base class adds; with one, the label
        // spans all columns and stretches horizontally.
        if (threadFilter != null)
        {
            panel.add(new HtmlLabel(threadFilter), "spanx, growx");
        }
    }
}
