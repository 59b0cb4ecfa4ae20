/*
 * Column that shows each MonitorGroup's name as a string value, with a preferred width of -1 in
 * place of a positive size.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.events.MonitorGroup;
import com.zendeno.frontend.display.base.table.ContentElement;

public class StringColumn extends AbstractColumn {

    public StringColumn(String name) {
        super(name);
    }



    /** {@inheritDoc} */
    @Override
    public Object extractValue(MonitorGroup data) {
        return data.getName();
    }

    /** {@inheritDoc} */
    @Override
    protected ContentElement valueType() {
        return ContentElement.STRING;
    }

    /** {@inheritDoc} */
    @Override
    protected int preferredWidth() {
        return -1;
    }
}
