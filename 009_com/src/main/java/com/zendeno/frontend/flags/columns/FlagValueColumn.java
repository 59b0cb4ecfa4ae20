/*
 * Shows the value held by each flag entry's FlagInfo as a string cell, with a default width of
 * 400.
 */
package com.zendeno.frontend.flags.columns;

import com.zendeno.agent.model.jvm.FlagInfo;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.Map;

public class FlagValueColumn extends FlagColumn {

    public FlagValueColumn() {
        super(ProbeMessages.getString("flag.value.column"));
    }

    @Override
    public Object getValue(Map.Entry<String, FlagInfo> e) {
        return e.getValue().getValue();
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

    @Override
    protected int compareComparables(Comparable l, Comparable r) {
        // Sorting compares the two values by their toString text, so it is alphabetical even when
        // the values look numeric: "10" sorts before "9" because '1' comes before '9'.
        return l.toString().compareTo(r.toString());
    }

}
