/*
 * Static helpers for lists of named or keyed items: picking a name no other item uses, linear
 * lookups by key or name, and null-tolerant reads of a key or name.
 */
package com.welneria.framework.selection;

import java.util.List;

public class NameUtil {

    /**
     * Attempts to ensure a named item's name is unique against a collection of items.
     * @param item	the item to check
     * @param items	the list of items to check against
     */
    public static void makeUnique(Named item, List<? extends Named> items) {
        makeUniqueName(item.getName(), item, items);
    }

    public static void makeUniqueName(String baseName, Named item, List<? extends Named> items) {
        int num = 0;
        String newName;
        do {
            // The counter is incremented before it is appended, so the suffix "(1)" is never
            // produced: base "Report", with "Report" taken, tries "Report" and then "Report (2)",
            // "Report (3)", and so on.
            newName = baseName + (num++ > 0 ? " (" + num + ")" : "");
        } while (isNameTaken(newName, item, items));
        item.setName(newName);
    }

    private static boolean isNameTaken(String name, Named excludeItem, List<? extends Named> items) {
        for (Named n : items) {
            // The item itself is skipped by identity, so its own current name never counts as
            // taken; the comparison is case-sensitive.
            if (n != excludeItem && n.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static <T extends Keyed> T findByKey(String key, List<T> items) {
        for (T item : items) {
            // Returns the first match in list order, or null; a null key never matches.
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }

    public static <T extends Named> T findByName(String name, List<T> items) {
        for (T item : items) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public static String keyOf(Keyed item) {
        // A null item yields an empty string rather than null.
        return item == null ? "" : item.getKey();
    }

    public static String nameOf(Named item) {
        return item == null ? "" : item.getName();
    }
}
