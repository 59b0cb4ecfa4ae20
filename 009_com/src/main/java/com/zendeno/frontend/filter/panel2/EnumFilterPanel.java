/*
 * Unit selector panel that offers every SizeUnit, with BYTES as both default and selected unit.
 * The base editor reads the unit list, default and selection through units, defaultUnit and
 * selectedUnit, which forward to the methods here.
 */
package com.zendeno.frontend.filter.panel2;

import com.zendeno.config.option.units.SizeUnit;
import com.zendeno.frontend.result.table.Column;

public class EnumFilterPanel<T> extends EnumFilterEditor {

    public EnumFilterPanel(FilterHost host, Column filter) {
        super(host, filter);
    }

    protected SizeUnit[] updateToSpinner() {
        return SizeUnit.values();
    }

    protected SizeUnit getDefaultValue() {
        return SizeUnit.BYTES;
    }

    protected SizeUnit getSelectedValue() {
        // Returns BYTES regardless of any earlier choice.
        return SizeUnit.BYTES;
    }

    @Override
    protected Enum selectedUnit() {
        return getSelectedValue();
    }

    @Override
    protected Enum defaultUnit() {
        return getDefaultValue();
    }

    @Override
    protected Enum[] units() {
        return updateToSpinner();
    }

}
