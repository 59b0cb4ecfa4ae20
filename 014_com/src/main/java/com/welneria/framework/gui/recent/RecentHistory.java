/*
 * The contract the recent-history menus use to list keys, read an entry's parameters, reopen an
 * entry and clear everything.
 */
package com.welneria.framework.gui.recent;

import java.util.List;
import java.util.Map;

public interface RecentHistory {
    void openEntry(String action, Map<String,String> filterParams);
    Map<String,String> get(String action);
    void clear();
    List<String> keys();
}
