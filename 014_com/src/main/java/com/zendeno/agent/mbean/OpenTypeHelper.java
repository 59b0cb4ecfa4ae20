package com.zendeno.agent.mbean;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularType;

/**
 * Helpers for open MBean types.
 */
public class OpenTypeHelper {
    private OpenTypeHelper() {
    }

    /**
     * True for a tabular type that works like a map: a single index column and one value column
     * in its rows.
     */
    public static boolean isKeyedTabular(OpenType<?> openType) {
        if (!(openType instanceof TabularType)) {
            return false;
        }
        TabularType tabularType = (TabularType) openType;
        return tabularType.getIndexNames().size() == 1 && tabularType.getRowType().keySet().size() == 2;
    }
}
