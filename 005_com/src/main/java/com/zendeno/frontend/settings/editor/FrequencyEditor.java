/*
 * Long spinner editor with a FrequencyUnit combo offering every FrequencyUnit value, with HERTZ
 * selected both at creation and after arguments are applied. The typed helpers are reached through
 * the raw Enum overrides that EnumComboEditor calls.
 */
package com.zendeno.frontend.settings.editor;

import com.zendeno.display.units.FrequencyUnit;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public class FrequencyEditor<T> extends EnumComboEditor {
    public FrequencyEditor(EditorHost host, ColumnBase context) {
        super(host, context);
    }

    protected FrequencyUnit[] values() {
        return FrequencyUnit.values();
    }

    protected FrequencyUnit defaultUnit() {
        return FrequencyUnit.HERTZ;
    }

    protected FrequencyUnit currentUnit() {
        return FrequencyUnit.HERTZ;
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
