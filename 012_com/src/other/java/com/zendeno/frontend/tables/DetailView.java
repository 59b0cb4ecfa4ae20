/*
 * SortMenuBuilder for TableView panels that adds the panel's filter settings as an entry in the
 * filter group after the base build.
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.view.detail.context.ImportContext;
import com.zendeno.frontend.table.SortMenuBuilder;
import com.zendeno.frontend.view.detail.tables.settings.TableSettings;

public class DetailView extends SortMenuBuilder
{
    public DetailView(TableView panel)
    {
       super(panel);
       initialize();
    }

    public DetailView(TableView panel, boolean sortMenu)
    {
        super(panel, sortMenu);
        initialize();
    }

    protected void build(ImportContext context)
    {
        super.build(context);
        // getPanel is cast to TableView, and a null filter adds neither the group nor the entry.
        TableSettings settings = ((TableView) getPanel()).getFilter();
        if (settings != null)
        {
            context.beginGroup(ImportContext.FILTER_GROUP);
            context.addEntry(settings, ImportContext.FILTER_GROUP);
        }
    }
}
