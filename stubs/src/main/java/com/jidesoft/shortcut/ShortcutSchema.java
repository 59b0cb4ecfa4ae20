// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named key map: for each command key the shortcuts that trigger it. A schema may have a
 * parent; commands it does not define itself are looked up in the parent.
 */
public class ShortcutSchema {
    private String name;
    private ShortcutSchema parent;
    private boolean editable = true;
    private final Map<String, List<Shortcut>> shortcuts = new LinkedHashMap<>();

    public ShortcutSchema() {
        this("");
    }

    public ShortcutSchema(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public ShortcutSchema getParent() {
        return parent;
    }

    public void setParent(ShortcutSchema parent) {
        this.parent = parent;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Adds a shortcut to the command (a null shortcut just defines the command). */
    public void addShortcut(String key, Shortcut shortcut) {
        List<Shortcut> list = shortcuts.computeIfAbsent(key, k -> new ArrayList<>(inherited(k)));
        if (shortcut != null && !list.contains(shortcut)) {
            list.add(shortcut);
        }
    }

    /** Adds a shortcut; with removeFromOthers no other command keeps it. */
    public void addShortcut(String key, Shortcut shortcut, boolean removeFromOthers) {
        if (removeFromOthers && shortcut != null) {
            for (String other : getShortcutKeys()) {
                if (!other.equals(key) && Arrays.asList(getShortcuts(other)).contains(shortcut)) {
                    removeShortcut(other, shortcut);
                }
            }
        }
        addShortcut(key, shortcut);
    }

    public void removeShortcut(String key, Shortcut shortcut) {
        List<Shortcut> list = shortcuts.computeIfAbsent(key, k -> new ArrayList<>(inherited(k)));
        list.remove(shortcut);
    }

    public void setShortcuts(String key, List<Shortcut> list) {
        shortcuts.put(key, list == null ? new ArrayList<>() : new ArrayList<>(list));
    }

    /** Leaves the command with no shortcut (in this schema). */
    public void clearShortcuts(String key) {
        shortcuts.put(key, new ArrayList<>());
    }

    private List<Shortcut> inherited(String key) {
        return parent == null ? new ArrayList<>() : Arrays.asList(parent.getShortcuts(key));
    }

    /** The shortcuts of the command, from this schema or else its parents. */
    public Shortcut[] getShortcuts(String key) {
        List<Shortcut> list = shortcuts.get(key);
        if (list != null) {
            return list.toArray(new Shortcut[0]);
        }
        return parent == null ? new Shortcut[0] : parent.getShortcuts(key);
    }

    /** The shortcuts this schema itself defines for the command (not its parents'). */
    public Shortcut[] getLocalShortcuts(String key) {
        List<Shortcut> list = shortcuts.get(key);
        return list == null ? new Shortcut[0] : list.toArray(new Shortcut[0]);
    }

    /** The commands this schema itself defines. */
    public List<String> getLocalShortcutKeys() {
        return new ArrayList<>(shortcuts.keySet());
    }

    /** All commands, of this schema and its parents. */
    public List<String> getShortcutKeys() {
        Set<String> keys = new LinkedHashSet<>();
        if (parent != null) {
            keys.addAll(parent.getShortcutKeys());
        }
        keys.addAll(shortcuts.keySet());
        return new ArrayList<>(keys);
    }

    /** The command triggered by the shortcut, or null. */
    public String getShortcutKey(Shortcut shortcut) {
        for (String key : getShortcutKeys()) {
            if (Arrays.asList(getShortcuts(key)).contains(shortcut)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
