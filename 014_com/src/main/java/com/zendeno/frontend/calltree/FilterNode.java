package com.zendeno.frontend.calltree;

import java.util.Map;

/**
 * This is an interface which allows filtering of objects created from a tree view.
 */
public interface FilterNode {

    /**
     * Implementations add their own attribute name and value pairs to the given map.
     */
    void fillProperties(Map<String, String> result);

    boolean isExpandable();

    String getKind();

}
