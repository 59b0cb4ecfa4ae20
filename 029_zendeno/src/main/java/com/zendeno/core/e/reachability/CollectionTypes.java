package com.zendeno.core.e.reachability;

import com.zendeno.core.heap2.ClassRecord;

/**
 * Tells which kind of collection the instances of a class are, so that their entries can be
 * walked: linked lists by their nodes, hash maps and sets by their table, tree maps and sets by
 * their tree. Subclasses of a known collection class are of its kind.
 */
public class CollectionTypes {

    private static final String[] LINKED_LISTS = {"java.util.LinkedList"};

    private static final String[] HASH_MAPS = {"java.util.HashMap", "java.util.LinkedHashMap", "java.util.HashSet",
                                               "java.util.LinkedHashSet", "java.util.Hashtable", "java.util.WeakHashMap",
                                               "java.util.concurrent.ConcurrentHashMap"};

    private static final String[] TREE_MAPS = {"java.util.TreeMap", "java.util.TreeSet"};

    public static ClassRecord.CollectionType classify(ClassRecord classRecord) {
        if (classRecord.getClassName() == null || classRecord.isArrayClass()) {
            return ClassRecord.CollectionType.NONE;
        }
        if (isSubclassOfAny(classRecord, LINKED_LISTS)) {
            return ClassRecord.CollectionType.LINKED_LIST;
        }
        if (isSubclassOfAny(classRecord, HASH_MAPS)) {
            return ClassRecord.CollectionType.HASH_MAP;
        }
        if (isSubclassOfAny(classRecord, TREE_MAPS)) {
            return ClassRecord.CollectionType.TREE_MAP;
        }
        return ClassRecord.CollectionType.NONE;
    }

    private static boolean isSubclassOfAny(ClassRecord classRecord, String[] classNames) {
        for (String className : classNames) {
            if (classRecord.isSubclassOf(className)) {
                return true;
            }
        }
        return false;
    }
}
