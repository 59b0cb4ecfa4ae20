/*
 * Mutable holder for one comparison: its name, icon, description, read-only flag, the compared
 * snapshot files in order, and keyed header entries in insertion order. The snapshot list and
 * entry map are returned directly, so the view's addRowValues, addItems and header read the live
 * collections.
 */
package com.zendeno.frontend.snapshots.comparison;

import com.zendeno.frontend.snapshots.SnapshotFile;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class ComparisonData {

    private String name;

    private Icon icon;

    private String description;

    private boolean readOnly;

    private List<SnapshotFile> snapshots = new LinkedList<>();

    /**
     * LinkedHashMap keeps entries in first-insertion order, and the header lists them in that
     * order.
     */
    private Map<String, ComparisonEntry> entries = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public List<SnapshotFile> getSnapshots() {
        return snapshots;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Map<String, ComparisonEntry> getEntries() {
        return entries;
    }

    public void addEntry(String key, String title, Object value) {
        // A repeated key replaces the old entry but keeps its original position. value must be
        // non-null because ComparisonEntry calls toString on it.
        entries.put(key, new ComparisonEntry(title, key, value, null, null));
    }

    public void addEntry(String key, String title, Object value, String uuid) {
        entries.put(key, new ComparisonEntry(title, key, value, uuid, null));
    }

    public void addEntry(String key, String title, Object value, Icon icon) {
        entries.put(key, new ComparisonEntry(title, key, value, null, icon));
    }

}
