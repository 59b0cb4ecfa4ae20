/*
 * Static helpers that find Named or Keyed items in a list and rename an item so its name clashes
 * with no other item.
 */
package com.welneria.framework.filedialog;

import java.util.List;

public class NameUtils {
    public static void makeUnique(Named item, List<? extends Named> items) {
        makeUniqueName(item.getName(), item, items);
    }

    /**
     * Tries the bare name first, then " (2)", " (3)" and so on, since count is already 1 when the
     * first suffix is built. Example: with "Doc" taken and "Doc (2)" free, the result is "Doc
     * (2)". The item itself is skipped by identity, so it may keep its current name.
     */
    public static void makeUniqueName(String name, Named item, List<? extends Named> items) {
        int count = 0;
        String target;
        do {
            target = name + ((count++) > 0 ? (" (" + count + ")") : "");
        } while (isNameTaken(target, item, items));
        item.setName(target);
    }

    private static boolean isNameTaken(String name, Named item, List<? extends Named> items) {
        for (Named i : items) {
            if (i != item && i.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static <T extends Keyed> T findByKey(String key, List<T> items) {
        for (T item : items) {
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

    /**
     * keyOf and nameOf both return an empty string for null.
     */
    public static String keyOf(Keyed item) {
        return item == null ? "" : item.getKey();
    }

    public static String nameOf(Named item) {
        return item == null ? "" : item.getName();
    }

}
