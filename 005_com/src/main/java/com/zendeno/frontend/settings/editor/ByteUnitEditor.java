/*
 * Long spinner editor with a SizeUnit combo offering every SizeUnit value, with BYTES selected
 * both at creation and after arguments are applied. The typed helpers are reached through the raw
 * Enum overrides that EnumComboEditor calls.
 */
package com.zendeno.frontend.settings.editor;

import com.zendeno.display.units.SizeUnit;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public class ByteUnitEditor<T> extends EnumComboEditor {
    public ByteUnitEditor(EditorHost host, ColumnBase context) {
        super(host, context);
    }

    protected SizeUnit[] values() {
        return SizeUnit.values();
    }

    protected SizeUnit defaultUnit() {
        return SizeUnit.BYTES;
    }

    protected SizeUnit currentUnit() {
        return SizeUnit.BYTES;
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
