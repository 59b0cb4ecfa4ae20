/*
 * Column giving the duration from the structure statistics at its index, drawn as custom content
 * with a DurationRenderer. getValue casts the row object to MethodInfo2 and boxes the long from
 * getLongValue, so a row of any other type throws ClassCastException. The header is the probe name
 * followed by the localized duration label.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.gui.components.ButtonPanelBase;
import com.zendeno.agent.probe.structures.statistics.StructureStatistics;
import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.views.common.DurationRenderer;

public class DurationColumn extends IndexedColumn {
    public DurationColumn(int structureIndex, String probeName) {
        super(structureIndex, probeName, FrontendMessages.getMessage("duration.column"));
    }

    public Long getDuration(MethodInfo2 info) {
        return getLongValue(info);
    }

    @Override
    protected long getLongValue(MethodInfo2 info) {
        StructureStatistics statistics = getStructure(info);
        return statistics.getDuration();
    }

    @Override
    protected ButtonPanelBase createRenderer() {
        return new DurationRenderer();
    }

    @Override
    public ContentElement getColumnType() {
        return ContentElement.CUSTOM;
    }

    @Override
    public Object getValue(Object obj) {
        return getDuration((MethodInfo2) obj);
    }
}
