/*
 * Callback for adding strings or arbitrary values to a list of strings.
 */
package com.zendeno.frontend.table;

import java.util.List;

public interface ValueCollector {

    void addString(List<String> values, String str);

    void addValue(List<String> values, Object obj);

}
