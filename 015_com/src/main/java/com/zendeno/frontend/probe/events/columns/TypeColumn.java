/*
 * Column showing the name of an event's control-object type. On each call it looks the name up by
 * the event's type index in the metadata's list of type names, so it always reflects the current
 * metadata.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.ui.views.table.ColumnType;

public class TypeColumn extends BaseEventColumn {
    private FrontendProbeMetaData ed;

    public TypeColumn(FrontendProbeMetaData ed) {
        super("Type");
        this.ed = ed;
    }

    @Override
    public Object getValue(ClassControlObject eventInfo) {
        String[] types = ed.getEventMetaData().getControlObjectTypes();

        int index = eventInfo.getTypeIndex();
        // A negative or too-large index shows "<unknown>" instead of throwing; with three names,
        // index 3 gives "<unknown>".
        if (index >= 0 && index < types.length) {
            return types[index];
        } else {
            return "<unknown>";
        }
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getPreferredWidth() {
        return 150;
    }

    @Override
    protected int getWidthFactor() {
        return 3;
    }
}
