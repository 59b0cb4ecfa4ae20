/*
 * Holds one HashMap, handed out live to callers.
 */
package com.zendeno.core.analysis;

import java.util.HashMap;
import java.util.Map;

public class ValueMapHolder {

    private Map entries = new HashMap();

    public Map getEntries() {
        return entries;
    }
}
