/*
 * Table view for the garbage collection list, drawn non-opaque, with a fixed table name and a
 * localized title.
 */
package com.zendeno.frontend.gcview;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.gui.components.table.filter.TableView;
import com.zendeno.frontend.probes2.ProbeMessages;

public class GcTableView extends TableView<GarbageCollection>
{
    public GcTableView(GcView view)
    {
        super(view);
        setOpaque(false);
    }

    public String getTableName()
    {
        // A fixed identifier that is not localized, unlike the title below.
        return "garbage_collections";
    }

    public String getTitle()
    {
        return ProbeMessages.getString("garbage.collections.label");
    }
}
