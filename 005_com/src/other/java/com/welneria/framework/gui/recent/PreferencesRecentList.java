/*
 * Keeps a newest-first list of items, each with an optional string map, and persists it in a user
 * Preferences node named at construction. Every change rewrites that node: it is cleared, then
 * entry i is stored under key i as the item text followed by tab-separated key=value pairs. The
 * constructor reads the node back by sorting its keys and splitting each line into an item and its
 * values.
 */
package com.welneria.framework.gui.recent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public abstract class PreferencesRecentList implements RecentHistory {

    private static final int MAX_ENTRIES = 10;

    /**
     * Holds only the order; itemData holds values separately and may lack an entry for an item
     * that has no values.
     */
    private LinkedList<String> entries = new LinkedList<>();
    private Map<String, Map<String, String>> itemData = new HashMap<>();
    private String nodeName;

    public PreferencesRecentList(String nodeName) {
        this.nodeName = nodeName;
        load();
    }

    /**
     * A repeated item is moved to the front instead of being duplicated; when an add makes eleven
     * entries, the oldest one, at the end, is removed.
     */
    public void remember(final String item, Map<String, String> values) {
        itemData.put(item, values);
        entries.remove(item);
        entries.addFirst(item);
        if (entries.size() > MAX_ENTRIES) {
            entries.removeLast();
        }
        save();
    }

    public void forget(final String item) {
        itemData.remove(item);
        entries.remove(item);
        save();
    }

    @Override
    public void clear() {
        entries.clear();
        itemData.clear();
        save();
    }

    @Override
    public List<String> getItems() {
        // Read-only view backed by the live list, so later changes show through it.
        return Collections.unmodifiableList(entries);
    }

    @Override
    public Map<String, String> getValues(final String item) {
        Map<String, String> v = itemData.get(item);
        // An unknown item gives an empty immutable map rather than null.
        return v != null ? v : Collections.emptyMap();
    }

    private Preferences getPreferences() {
        return Preferences.userRoot().node(nodeName);
    }

    private void save() {
        try {
            Preferences prefs = getPreferences();
            // Clearing first removes the keys of dropped entries, because only the current entries
            // are written back.
            prefs.clear();
            int index = 0;
            for (String item : entries) {
                prefs.put(String.valueOf(index++), serialize(item));
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    // Format: item, then tab-separated key=value pairs
    private String serialize(String item) {
        Map<String, String> values = itemData.get(item);
        if (values == null) {
            return item;
        }
        StringBuilder v = new StringBuilder();
        v.append(item);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            v.append('\t');
            v.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return v.toString();
    }

    private void load() {
        entries.clear();
        Preferences prefs = getPreferences();
        try {
            String[] keys = prefs.keys();
            // save writes index keys; with at most ten entries these are 0 to 9, all single
            // digits, so a string sort restores the saved order.
            Arrays.sort(keys);
            for (String key : keys) {
                String entry = prefs.get(key, null);
                if (entry != null && entry.length() > 0) {
                    entries.add(parseLine(entry));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String parseLine(String line) {
        // A line without a tab is an item with no values; otherwise only the text before the first
        // tab is the item.
        int index = line.indexOf('\t');
        if (index > -1) {
            String item = line.substring(0, index);
            Map<String, String> values = parseValues(line.substring(index + 1));
            itemData.put(item, values);
            return item;
        }
        return line;
    }

    private Map<String, String> parseValues(String buffer) {
        Map<String, String> values = new HashMap<>();
        for (String entry : buffer.split("\t")) {
            // The limit of 2 splits at the first '=' only, so a value may contain '='; for
            // example, "a=b=c" gives key a and value b=c.
            String[] parts = entry.split("=", 2);
            values.put(parts[0], parts[1]);
        }
        return values;
    }
};
