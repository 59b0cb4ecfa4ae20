/*
 * Text column showing the origin from each flag entry's FlagInfo. Its default width of 200 is half
 * that of the name and value columns, and unlike them it keeps the inherited row factor.
 */
package com.zendeno.frontend.flags.columns;

import com.zendeno.agent.model.jvm.FlagInfo;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.probe.Messages;

import java.util.Map;

public class FlagOriginColumn extends FlagColumn {

    public FlagOriginColumn() {
        super(Messages.getString("flag.origin.column"));
    }

    @Override
    public Object getValue(Map.Entry<String, FlagInfo> e) {
        return e.getValue().getOrigin();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    public int getDefaultWidth() {
        return 200;
    }

}
