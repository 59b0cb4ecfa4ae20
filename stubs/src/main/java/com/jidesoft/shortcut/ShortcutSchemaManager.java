// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the shortcut schemas by name, knows which one is active and tells listeners of changes. */
public class ShortcutSchemaManager {
    public static final int SHORTCUT_SCHEMA_ADDED = 1;
    public static final int SHORTCUT_SCHEMA_REMOVED = 2;
    public static final int SHORTCUT_SCHEMA_ACTIVATED = 3;
    private final Map<String, ShortcutSchema> schemas = new LinkedHashMap<>();
    private String activeShortcutSchemaName;
    private final List<ShortcutSchemaListener> listeners = new ArrayList<>();

    public ShortcutSchemaManager() {
    }

    /** Adds (or replaces) a schema; the first one added becomes active. */
    public void addShortcutSchema(ShortcutSchema schema) {
        schemas.put(schema.getName(), schema);
        if (activeShortcutSchemaName == null) {
            activeShortcutSchemaName = schema.getName();
        }
        fireShortcutSchemaChanged(new ShortcutSchemaEvent(this, SHORTCUT_SCHEMA_ADDED, activeShortcutSchemaName));
    }

    public void removeShortcutSchema(String name) {
        if (schemas.remove(name) != null) {
            if (name.equals(activeShortcutSchemaName)) {
                activeShortcutSchemaName = schemas.isEmpty() ? null : schemas.keySet().iterator().next();
            }
            fireShortcutSchemaChanged(new ShortcutSchemaEvent(this, SHORTCUT_SCHEMA_REMOVED, activeShortcutSchemaName));
        }
    }

    public ShortcutSchema getShortcutSchema(String name) {
        return name == null ? null : schemas.get(name);
    }

    public List<ShortcutSchema> getShortcutSchemas() {
        return new ArrayList<>(schemas.values());
    }

    public String getActiveShortcutSchemaName() {
        return activeShortcutSchemaName;
    }

    public void setActiveShortcutSchemaName(String name) {
        if (name != null && schemas.containsKey(name) && !name.equals(activeShortcutSchemaName)) {
            activeShortcutSchemaName = name;
            fireShortcutSchemaChanged(new ShortcutSchemaEvent(this, SHORTCUT_SCHEMA_ACTIVATED, name));
        }
    }

    public ShortcutSchema getActiveShortcutSchema() {
        return getShortcutSchema(activeShortcutSchemaName);
    }

    /** The shortcuts of the command in the active schema. */
    public Shortcut[] getShortcuts(String key) {
        ShortcutSchema s = getActiveShortcutSchema();
        return s == null ? new Shortcut[0] : s.getShortcuts(key);
    }

    public void addShortcutSchemaListener(ShortcutSchemaListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeShortcutSchemaListener(ShortcutSchemaListener l) {
        listeners.remove(l);
    }

    public void fireShortcutSchemaChanged(ShortcutSchemaEvent e) {
        for (ShortcutSchemaListener l : new ArrayList<>(listeners)) {
            l.shortcutSchemaChanged(e);
        }
    }
}
