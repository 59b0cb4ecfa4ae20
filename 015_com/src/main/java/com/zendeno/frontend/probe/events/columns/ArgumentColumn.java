/*
 * Column that shows one event argument, chosen by its position in the event's argument array. Its
 * type and width come from the attribute's metadata.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.agent.probe.structures.EventAttribute;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.views.probes.base.AbstractNestedView;
import com.zendeno.frontend.ui.views.table.ColumnType;

public class ArgumentColumn extends BaseEventColumn {
    private int index;

    private EventAttribute attribute;

    public ArgumentColumn(int index, EventAttribute attribute) {
        super(attribute.getName());
        this.index = index;
        this.attribute = attribute;

        setStretch(attribute.isLongText());
        init();
    }

    @Override
    protected boolean isAggregatable() {
        return false;
    }

    @Override
    public Object getValue(ClassControlObject eventInfo) {
        final Object[] arguments = eventInfo.getArguments();
        // Events without arguments show an empty cell. Otherwise index must lie within the array,
        // or the lookup throws.
        if (arguments == null) {
            return null;
        }

        return arguments[index];
    }

    @Override
    public ColumnType getColumnType() {
        return AbstractNestedView.classifyType(attribute);
    }

    @Override
    protected int getPreferredWidth() {
        return 150;
    }

    @Override
    protected int getWidthFactor() {
        // Long-text attributes get factor -1 and are set to stretch in the constructor; all other
        // attributes get factor 5.
        return attribute.isLongText()
                ? -1
                : 5;
    }
}
