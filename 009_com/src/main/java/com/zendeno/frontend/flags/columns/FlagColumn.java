/*
 * Base for table columns whose rows are map entries from a string key to a FlagInfo; subclasses
 * choose what each cell shows.
 */
package com.zendeno.frontend.flags.columns;

import com.zendeno.agent.model.jvm.FlagInfo;
import com.zendeno.frontend.result.table.Column;

import java.util.Map;

public abstract class FlagColumn extends Column<Map.Entry<String, FlagInfo>> {

    public FlagColumn(String n) {
        super(n);
    }

}
