/*
 * Event type column for a probe's special event types. It takes names and colors from the first
 * special metadata entry and adds no icons.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.agent.probe.structures.EventMetaData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes2.ProbeModel;

import javax.swing.Icon;

public class TypeColumn extends TypedColumn {
    public TypeColumn(ProbeModel node) {
        super(FrontendMessages.getMessage("type.column"),
                (EventMetaData) node.getProbeDef().getSpecialEventMetaData().get(0));
    }

    @Override
    protected Icon createIcon(Integer type) {
        return null;
    }
}
