package com.zendeno.frontend.history.table;

import com.zendeno.settings.SessionConfig2;

public interface ColumnInfo {

    public String getLabel();

    public String getHint();

    public String getUnit();

    public SessionConfig2 getValueType();

}
