/*
 * Static helpers that keep entry names unique within a list and look entries up by id or by name.
 */
package com.A.A.B.chooser;

import java.util.List;

// Making names unique.
public class EntryNames {

    // Makes unique against names in the given list.
    public static void makeUnique(Named entry, List<? extends Named> entries) {
        makeUniqueName(entry.getName(), entry, entries);
    }

    public static void makeUniqueName(String name, Named entry, List<? extends Named> entries) {
        for (int i = 0; true; i ++) {
            // i = 0 tries the bare name and i = 1 adds (2); example: with A and A (2) held by
            // other entries, the entry becomes A (3). The loop ends at the first free candidate.
            String newName = name + (i > 0 ? " (" + (i + 1) + ")" : "");
            if (!hasNameConflict(newName, entry, entries)) {
                entry.setName(newName);
                break;
            }
        }
    }

    private static boolean hasNameConflict(String name, Named entry, List<? extends Named> entries) {
        for (Named e : entries) {
            // Compared by reference so the entry being renamed never clashes with its own name,
            // even when it is in the list.
            if (e != entry && e.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry with that id, or null when none matches.
     */
    public static <T extends Identified> T findById(String id, List<T> entries) {
        for (T entry : entries) {
            if (entry.getId().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    public static <T extends Named> T findByName(String name, List<T> entries) {
        for (T entry : entries) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    public static String idOf(Identified command) {
        // A null entry gives an empty string rather than null.
        return command == null ? "" : command.getId();
    }

    public static String nameOf(Named command) {
        return command == null ? "" : command.getName();
    }
}
