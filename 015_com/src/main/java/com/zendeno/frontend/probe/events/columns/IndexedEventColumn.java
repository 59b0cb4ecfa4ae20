/*
 * Base for columns that read one entry of an event's statistics at a fixed index. Their summary is
 * computed with CALCULATE rather than aggregated.
 */
package com.zendeno.frontend.probe.events.columns;

import com.welneria.framework.util.TextUtils;
import com.zendeno.agent.probe.structures.stats.EventStatistics;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.ui.views.table.ColumnBase;

public abstract class IndexedEventColumn extends BaseEventColumn {
    private int index;

    protected IndexedEventColumn(int index, String name, String simpleName) {
        // The header is the capitalized name followed by the suffix, with spaces trimmed from both
        // ends.
        super((TextUtils.capitalize(name) + " " + simpleName).trim());
        this.index = index;
    }

    protected EventStatistics getIndexedValue(ClassControlObject eventInfo) {
        return eventInfo.getStatistics(index);
    }

    @Override
    public ColumnBase.SummaryMode getSummaryMode() {
        return ColumnBase.SummaryMode.CALCULATE;
    }
}
