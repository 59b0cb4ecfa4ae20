/*
 * Contract for a recent-items store: ordered item names, each with a map of string values.
 */
package com.welneria.framework.gui.recent;

import java.util.List;
import java.util.Map;

public interface RecentHistory {

    void clear();

    List<String> getItems();

    void addItem(String item, Map<String, String> values);

    Map<String, String> getValues(String item);
};
