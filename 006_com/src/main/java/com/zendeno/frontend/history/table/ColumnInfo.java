/*
 * Read-only description of a column's label, hint, unit and Session value type.
 */
package com.zendeno.frontend.history.table;

import com.zendeno.session.Session;

public interface ColumnInfo {

    public String getLabel();

    public String getHint();

    public String getUnit();

    public Session getValueType();

}
