/*
 * Contract for a list of recent names, each with a map of string values.
 */
package com.welneria.framework.gui.history;

import java.util.List;
import java.util.Map;

public interface RecentStore {

    void clear();

    List<String> getRecent();

    void put(String name, Map<String, String> values);

    Map<String, String> get(String name);

}
