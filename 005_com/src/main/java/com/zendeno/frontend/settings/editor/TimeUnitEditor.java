/*
 * Long spinner editor with a TriggerTimeUnit combo offering every TriggerTimeUnit value.
 * MILLISECONDS is selected when the editor is created, while MICROSECONDS is selected after
 * arguments are applied, so ranges built from applied arguments carry MICROSECONDS.
 */
package com.zendeno.frontend.settings.editor;

import com.zendeno.display.units.TriggerTimeUnit;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public class TimeUnitEditor<T> extends EnumComboEditor {
    public TimeUnitEditor(EditorHost host, ColumnBase context) {
        super(host, context);
    }

    protected TriggerTimeUnit[] values() {
        return TriggerTimeUnit.values();
    }

    protected TriggerTimeUnit defaultUnit() {
        return TriggerTimeUnit.MILLISECONDS;
    }

    protected TriggerTimeUnit currentUnit() {
        return TriggerTimeUnit.MICROSECONDS;
    }

    @Override
    protected Enum getCurrent() {
        return currentUnit();
    }

    @Override
    protected Enum getDefault() {
        return defaultUnit();
    }

    @Override
    protected Enum[] getValues() {
        return values();
    }
}
