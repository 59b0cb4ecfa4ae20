/*
 * Keeps a set of names already in use, answers whether a name is taken and derives a free variant
 * of a base name.
 */
package com.zendeno.frontend.telemetry3;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractNameScope implements NameScope {
    private Set<String> names = new HashSet<>();

    protected void addName(String name) {
        names.add(name);
    }

    @Override
    public boolean isNameTaken(String name) {
        return names.contains(name);
    }

    @Override
    public String makeUniqueName(String nameBase) {
        // Numbering starts at 2 because of the pre-increment: if "Heap" and "Heap (2)" are taken,
        // the loop tries "Heap (2)" and then returns "Heap (3)".
        int numDuplicates = 1;
        String name = nameBase;
        while (names.contains(name)) {
            name = nameBase + " (" + ++numDuplicates + ")";
        }
        return name;
    }
}
