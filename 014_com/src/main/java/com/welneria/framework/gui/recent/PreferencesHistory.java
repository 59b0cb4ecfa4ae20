/*
 * Keeps up to ten recent actions, newest first, each with a map of named string parameters, and
 * mirrors them into a java.util.prefs node. Every change rewrites the whole node through save, and
 * the constructor reads it back through load, so the saved order survives restarts. openEntry is
 * left to subclasses.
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

public abstract class PreferencesHistory implements RecentHistory {
    /**
     * Ten keeps the saved index names to the single digits 0 to 9, so load's string sort of those
     * names matches numeric order.
     */
    private static final int MAX_ENTRIES = 10;
    private LinkedList<String> recentKeys = new LinkedList<String>();
    private Map<String,Map<String,String>> entries = new HashMap<String,Map<String,String>>();
    private String nodeName;

    public PreferencesHistory(String nodeName) {
        this.nodeName = nodeName;
        load();
    }

    public void put(String action, Map<String, String> filterParams) {
        entries.put(action, filterParams);
        recentKeys.remove(action); // remove if already present
        recentKeys.addFirst(action);
        // Example: with ten keys held, adding an eleventh puts it at index 0 and drops the oldest
        // from the end.
        if (recentKeys.size() > MAX_ENTRIES) {
            recentKeys.removeLast();
        }
        save();
    }

    public void removeEntry(String action) {
        entries.remove(action);
        recentKeys.remove(action);
        save();
    }

    @Override
    public void clear() {
        recentKeys.clear();
        entries.clear();
        save();
    }

    @Override
    public List<String> keys() {
        // A read-only view, so callers see later changes but cannot reorder or edit the list.
        return Collections.unmodifiableList(recentKeys);
    }

    @Override
    public Map<String, String> get(String action) {
        Map<String, String> map = entries.get(action);
        // Unknown actions, including keys loaded without parameters, get an empty map rather than
        // null.
        return map != null ? map : Collections.<String,String>emptyMap();
    }

    private Preferences getPreferences() {
        return Preferences.userRoot().node(nodeName);
    }

    private void save() {
        try {
            Preferences node = getPreferences();
            // Clearing first removes index names left over from a longer earlier list; the keys
            // are then written as 0, 1, 2 and so on in list order.
            node.clear();

            int pos = 0;
            for (String s : recentKeys) {
                node.put(String.valueOf(pos++), encodeEntry(s));
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the key, then a tab and name=value for each parameter, e.g. report with from=2 gives
     * report<TAB>from=2; a key with no map or an empty map is written bare.
     */
    private String encodeEntry(String key) {
        Map<String, String> valueMap = entries.get(key);

        if (valueMap == null) {
            return key; // cannot encode
        }

        StringBuilder sb = new StringBuilder();
        sb.append(key);
        for (Map.Entry<String, String> entry : valueMap.entrySet()) {
            sb.append('\t');
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    private void load() {
        recentKeys.clear();
        Preferences node = getPreferences();
        try {
            String[] keys = node.keys();
            Arrays.sort(keys); // index order
            for (String key : keys) {
                String s = node.get(key, null);
                // Empty or missing values are skipped, so they add no blank keys.
                if (s != null && s.length() > 0) {
                    recentKeys.add(parseLine(s));
                }
            }
        } catch (Exception e) {
            // Any failure while reading, including a malformed line, stops the load and keeps the
            // keys read so far.
            e.printStackTrace();
        }
    }

    private String parseLine(String s) {
        // line format: key<TAB>name=value<TAB>name=value...
        int sep = s.indexOf('\t');
        // A line without a tab is a bare key with no stored parameters.
        if (sep > -1) {
            String key = s.substring(0, sep);
            Map<String, String> values = parseValues(s.substring(sep + 1));
            entries.put(key, values);
            return key;
        } else {
            return s;
        }
    }

    private Map<String, String> parseValues(String encodedEntries) {
        Map<String,String> filterParams = new HashMap<String,String>();
        String[] tokens = encodedEntries.split("\t");
        for (String token : tokens) {
            // The limit of 2 splits on the first '=' only, so a value may itself contain '='.
            String[] parts = token.split("=",2);
            filterParams.put(parts[0], parts[1]);
        }
        return filterParams;
    }
}
