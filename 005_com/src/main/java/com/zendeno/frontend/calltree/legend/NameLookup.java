package com.zendeno.frontend.calltree.legend;

import java.util.HashMap;
import java.util.Map;

/**
 * The names of the nodes of a call tree by their index, as a snapshot lists them; the tree nodes
 * look up their labels here.
 */
public class NameLookup {
    private final Map<Integer, String> names = new HashMap<>();

    /** Adds the names of a snapshot's name map; a name registered again for an index replaces the old one. */
    public void register(Map<Integer, String> nameMap) {
        names.putAll(nameMap);
    }

    /** The name registered for the index, or null if there is none. */
    public String getName(int index) {
        return names.get(index);
    }
}
