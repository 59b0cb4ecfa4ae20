/*
 * Represents one vendor read from XML: full and display names, a hidden flag, legacy ids, and
 * lists of modes and JVM versions. Each child element becomes a ModeDefinition or JvmVersion that
 * keeps a reference back to this vendor. readSettings must run before the lookups, because it
 * fills oldIds and both lists. The versions are sorted after loading, and the version lookups walk
 * them in that order.
 */
package com.zendeno.jvm;

import com.zendeno.platform.Platform;
import com.zendeno.settings.IdentifiedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom2.Element;

public class VendorDefinition extends IdentifiedItem {
    private static final String MODES_TAG = "modes";
    private static final String MODE_TAG = "mode";
    private static final String VERSIONS_TAG = "versions";
    private static final String VERSION_TAG = "version";
    private static final String FULL_NAME_TAG = "fullName";
    private static final String DISPLAY_NAME_TAG = "displayName";
    private static final String HIDE_TAG = "hide";
    private static final String OLD_IDS_TAG = "oldIds";
    /**
     * The platform this vendor was loaded for. Modes read it during their own readSettings to
     * decide whether they are excluded.
     */
    private Platform registry;
    private List<ModeDefinition> modes;
    private List<JvmVersion> versions;
    private String fullName;
    private String displayName;
    private boolean hidden;
    /**
     * Stays null until readSettings runs; after that it holds the non-blank items of the
     * comma-separated oldIds value.
     */
    private List<String> oldIds;

    VendorDefinition(Platform pRegistry) {
        fullName = "";
        displayName = "";
        hidden = false;
        registry = pRegistry;
        modes = new LinkedList<ModeDefinition>();
        versions = new LinkedList<JvmVersion>();
    }

    @Override
    public String getKey() {
        return super.getKey();
    }

    public List<String> getOldIds() {
        return oldIds;
    }

    public Platform getRegistry() {
        return registry;
    }

    public JvmVersion findVersion(String pVendorVersion) {
        return findVersionMatch(pVendorVersion, false);
    }

    /**
     * Same as findVersion, but when there is no exact match it may return a shorter prefix key or
     * the next lower entry.
     */
    public JvmVersion findVersionOrPrevious(String pVendorVersion) {
        return findVersionMatch(pVendorVersion, true);
    }

    /**
     * Walks backwards from the end of the sorted list, so it returns the last matching entry in
     * sort order, or null when no key starts with the prefix.
     */
    public JvmVersion findLastVersionWithPrefix(String pPrefix) {
        ListIterator<JvmVersion> iterator = versions.listIterator(versions.size());
        while (iterator.hasPrevious()) {
            JvmVersion jvmVersion = iterator.previous();
            if (jvmVersion.getKey().startsWith(pPrefix)) {
                return jvmVersion;
            }
        }
        return null;
    }

    public List<JvmVersion> getVersions() {
        return versions;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void readSettings(Element pElement) {
        super.readSettings(pElement);
        fullName = readString(pElement, FULL_NAME_TAG, fullName);
        displayName = readString(pElement, DISPLAY_NAME_TAG, displayName);
        hidden = readBoolean(pElement, HIDE_TAG, hidden);
        String oldIdsString = readString(pElement, OLD_IDS_TAG, "");
        // Items are checked after trimming but stored untrimmed. For example, " a, ,b" gives ["
        // a", "b"], and prefix matches later use those exact strings.
        String[] oldIdsArray = oldIdsString.split(",");
        oldIds = new ArrayList<String>();
        for (String oldIdItem : oldIdsArray) {
            if (!oldIdItem.trim().isEmpty()) {
                oldIds.add(oldIdItem);
            }
        }
        // Both lookups use getChild, which returns null when a child is absent, so a vendor
        // element needs both a modes and a versions child.
        loadModes(pElement);
        loadVersions(pElement);
    }

    @Override
    public void writeSettings(Element pElement) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String defaultName() {
        return "";
    }

    private void loadModes(Element pElement) {
        Element modesElement = pElement.getChild(MODES_TAG);
        List<Element> elements = modesElement.getChildren(MODE_TAG);
        for (Element element : elements) {
            ModeDefinition def = new ModeDefinition(this);
            def.readSettings(element);
            modes.add(def);
        }
    }

    /**
     * Linear search by exact key. With duplicate keys the first one loaded wins, and the result is
     * null when nothing matches.
     */
    ModeDefinition findMode(String pId) {
        for (ModeDefinition m : modes) {
            if (m.getKey().equals(pId)) {
                return m;
            }
        }
        return null;
    }

    private void loadVersions(Element pElement) {
        Element versionsElement = pElement.getChild(VERSIONS_TAG);
        List<Element> elements = versionsElement.getChildren(VERSION_TAG);
        for (Element element : elements) {
            JvmVersion definition = new JvmVersion(this);
            definition.readSettings(element);
            versions.add(definition);
        }
        // Sorts by JvmVersion's natural order; findVersionMatch and findLastVersionWithPrefix
        // depend on this order.
        Collections.sort(versions);
    }

    /**
     * Walks the versions in ascending order. An exact key match returns at once. In prefix mode, a
     * key that the request starts with is taken; otherwise, once the request sorts below the key
     * cut to its length, the entry before that key is taken. For example, with the list ordered
     * 1.4, 1.6, the request "1.5.0" sorts below "1.6", so the result is 1.4.
     */
    private JvmVersion findVersionMatch(String pVendorVersion, boolean pAllowPrefix) {
        ListIterator<JvmVersion> iterator = versions.listIterator();
        JvmVersion bestMatch = null;
        while (iterator.hasNext()) {
            bestMatch = iterator.next();
            // first try complete match
            if (bestMatch.getKey().equals(pVendorVersion)) {
                return bestMatch;
            } else if (pAllowPrefix && pVendorVersion.startsWith(bestMatch.getKey())) {
                // then try truncated match
                break;
            } else if (pAllowPrefix && pVendorVersion.compareTo(truncate(bestMatch.getKey(), pVendorVersion.length())) < 0) {
                // then take next lower truncated match
                iterator.previous();
                // The first previous() returns the entry just read, and this second call moves to
                // the entry before it. When the current entry is the first in the list, the
                // current entry remains the result.
                if (iterator.hasPrevious()) {
                    bestMatch = iterator.previous();
                }
                break;
            }
        }
        // In prefix mode, a loop that ends without a break leaves bestMatch as the last entry, or
        // null for an empty list. Outside prefix mode, any non-exact request gives null.
        return pAllowPrefix ? bestMatch : null;
    }

    private String truncate(String pVendorVersion, int pLength) {
        // Cuts the key to the request's length so both sides compare at equal length. A shorter
        // key is returned whole.
        return pVendorVersion.substring(0, Math.min(pLength, pVendorVersion.length()));
    }

    @Override
    public String toString() {
        // String conversion yields the display name, which is empty until readSettings runs.
        return displayName;
    }
}
