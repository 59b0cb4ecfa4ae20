/*
 * Keeps a most-recent-first list of at most ten names, each with a map of string values, and
 * mirrors it to a user Preferences node. The constructor loads the node. store, remove and clear
 * change the in-memory list and map and then rewrite the whole node through save. Each name is
 * written as one string under its position key, so "0" holds the most recent, and load reads the
 * keys back in sorted order to rebuild both the list and the map.
 */
package com.welneria.framework.gui.history;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public abstract class RecentList implements RecentStore {
    
    /**
     * Cap on the list; it keeps the keys that save writes between "0" and "9", so their string
     * sort in load matches their numeric order.
     */
    private static final int MAX_SIZE = 10;
    
    /**
     * Names, most recent first; entries holds the values per name and can keep a map for a name
     * trimmed from order, which save then no longer writes.
     */
    private LinkedList<String> order = new LinkedList<>();
    private Map<String,Map<String,String>> entries = new HashMap<>();
    private String nodeName;
    
    public RecentList(String nodeName) {
        this.nodeName = nodeName;
        load();
    }
    
    /**
     * A name already present is moved to the front rather than duplicated: order [a,b,c] with
     * store("c") gives [c,a,b]. Adding a new name to a full list of ten drops the oldest name from
     * the end.
     */
    public void store(String AName, Map<String,String> values) {
        entries.put(AName, values);
        order.remove(AName);
        order.addFirst(AName);
        if (order.size() > MAX_SIZE) {
            order.removeLast();
        }
        save();
    }
    
    public void remove(String name) {
        entries.remove(name);
        order.remove(name);
        save();
    }

    @Override
    public void clear() {
        order.clear();
        entries.clear();
        save();
    }

    @Override
    public List<String> getRecent() {
        // Read-only view of the live list, so callers see later changes but cannot modify it.
        return Collections.unmodifiableList(order);
    }

    @Override
    public Map<String, String> get(String name) {
        Map<String, String> m = entries.get(name);
        // Unknown names give an empty map rather than null.
        return m == null ? Collections.emptyMap() : m;
    }

    private Preferences getPreferences() {
        return Preferences.userRoot().node(nodeName);
    }
    
    private void save() {
        try {
            Preferences p = getPreferences();
            // Clears the node first so position keys left from a longer earlier list do not
            // survive after the list shrinks.
            p.clear();
            int i = 0;
            for (String s : order) {
                p.put(String.valueOf(i++), serializeEntry(s));
            }
        } catch (BackingStoreException ex) {
            // Storage failures are printed and otherwise ignored; the in-memory state stays as it
            // is.
            ex.printStackTrace();
        }
    }
    
    private String serializeEntry(String key) {
        Map<String,String> map = entries.get(key);
        // A name without values is written as the bare name, which parseEntry reads back as a name
        // with no map.
        if (map == null) return key;
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Format is the name, then a tab and key=value for each value, e.g. "a\tx=1\ty=2".
            sb.append('\t').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
    
    private void load() {
        order.clear();
        Preferences prefs = getPreferences();
        try {
            String[] keys = prefs.keys();
            // Sorting restores the saved order, with "0" first, so the list comes back most recent
            // first.
            Arrays.sort(keys);
            for (String key : keys) {
                String s = prefs.get(key, null);
                // Missing or empty values are skipped.
                if (s != null && s.length() > 0) {
                    order.add(parseEntry(s));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Splits at the first tab: the part before it is the name, and the rest is parsed into its
     * value map and stored in entries. With no tab the whole string is the name and no map is
     * stored.
     */
    private String parseEntry(String entry) {
        int index = entry.indexOf('\t');
        if (index > -1) {
            String key = entry.substring(0, index);
            Map<String,String> values = parseEntries(entry.substring(index + 1));
            entries.put(key, values);
            return key;
        }
        return entry;
    }
    
    private Map<String,String> parseEntries(String s) {
        Map<String,String> entries = new HashMap<>();
        for (String entry : s.split("\t")) {
            // Splitting with limit 2 keeps any further '=' inside the value, so "q=a=b" gives key
            // q and value a=b.
            String[] kv = entry.split("=", 2);
            entries.put(kv[0], kv[1]);
        }
        return entries;
    }
    
}
