/*
 * Text column showing the key of each flag map entry, with a default width of 400 and a row factor
 * of -1 like the value column. Its header comes from the Messages bundle, not ProbeMessages.
 */
package com.zendeno.frontend.flags.columns;

import com.zendeno.agent.model.jvm.FlagInfo;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.probe.Messages;

import java.util.Map;

public class FlagNameColumn extends FlagColumn {

    public FlagNameColumn() {
        super(Messages.getString("flag.name.column"));
    }

    @Override
    public Object getValue(Map.Entry<String, FlagInfo> e) {
        return e.getKey();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    public int getDefaultWidth() {
        return 400;
    }

    @Override
    protected int getRowFactor() {
        return -1;
    }

}
