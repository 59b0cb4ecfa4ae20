/*
 * Holds one vendor entry for a given host platform: names, a hidden flag, former ids, its modes
 * and its versions, all read from one XML element. read loads modes before versions, because each
 * version resolves its mode references through findMode. Versions are sorted by id string after
 * loading. The lookup methods walk that sorted list for an exact id, a prefix, or the nearest
 * lower entry.
 */
package com.zendeno.jvm;

import com.zendeno.backend.XmlConfigNode;
import com.zendeno.platform.HostPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom2.Element;

public class VendorConfig extends XmlConfigNode
{
    private static final String MODES_KEY         = "modes";
    private static final String MODE_KEY          = "mode";
    private static final String VERSIONS_KEY      = "versions";
    private static final String VERSION_KEY       = "version";
    private static final String FULL_NAME_KEY     = "fullName";
    private static final String DISPLAY_NAME_KEY  = "displayName";
    private static final String HIDE_KEY          = "hide";
    private static final String OLD_IDS_KEY       = "oldIds";

    /**
     * Passed to every ModeConfig through getOwner, so modes can test the host platform when
     * excluding themselves.
     */
    private HostPlatform owner;
    private List<ModeConfig>  modes;
    private List<JvmVersion>  jvmVersions;
    private List<String>      oldIds;

    private String fullName       = "";
    private String displayName    = "";
    private boolean hidden        = false;

    VendorConfig(HostPlatform owner)
    {
        this.owner = owner;
        modes = new LinkedList<ModeConfig>();
        jvmVersions = new LinkedList<JvmVersion>();
    }

    // Vendor ID.
    @Override
    public String getId()
    {
        return super.getId();
    }

    // Old vendor IDs.
    public List<String> getOldIds()
    {
        return oldIds;
    }

    public HostPlatform getOwner()
    {
        return owner;
    }

    public JvmVersion findVersion(String version)
    {
        return findVersionInternal(version, false);
    }

    // Like findVersion, but also accepts prefix matches and falls back to a lower version
    public JvmVersion findVersionOrLower(String version)
    {
        return findVersionInternal(version, true);
    }

    // Returns the last version whose id starts with the given prefix
    public JvmVersion findLatestWithPrefix(String prefix)
    {
        // Walks the sorted list from the end, so with ids 1.8 and 1.8.0 and prefix 1.8 it returns
        // 1.8.0.
        ListIterator<JvmVersion> it = jvmVersions.listIterator(jvmVersions.size());
        while (it.hasPrevious())
        {
            JvmVersion jvmVersion = it.previous();
            if (jvmVersion.getId().startsWith(prefix))
                return jvmVersion;
        }
        return null;
    }

	public List<JvmVersion> getVersions()
    {
        return jvmVersions;
    }

	public String getFullName()
    {
        return fullName;
    }

	public String getDisplayName()
    {
        return displayName;
    }

	public boolean isHidden()
    {
        return hidden;
    }

    @Override
    public void read(Element element)
    {
        super.read(element);
        fullName = readString(element, FULL_NAME_KEY, fullName);
        displayName = readString(element, DISPLAY_NAME_KEY, displayName);
        hidden = readBoolean(element, HIDE_KEY, hidden);
        // Entries that are blank after trimming are dropped, but kept entries are not trimmed: "a,
        // b" gives a and " b" with its leading space.
        String[] ids = readString(element, OLD_IDS_KEY, "").split(",");
        oldIds = new ArrayList<String>();
        for (String oldId : ids)
            if (!oldId.trim().isEmpty())
                oldIds.add(oldId);
        // Modes must be read first, because version reading looks mode references up in this list
        // and fails if one is missing.
        readModes(element);
        readVersions(element);
    }

    @Override
    public void write(Element element)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getRootName()
    {
        return "";
    }

    private void readModes(Element vendorElement)
    {
        List<Element> modeElements = vendorElement.getChild(MODES_KEY).getChildren(MODE_KEY);
        for (Element modeElement : modeElements)
        {
            ModeConfig mode = new ModeConfig(this);
            mode.read(modeElement);
            modes.add(mode);
        }
    }

    ModeConfig findMode(String id)
    {
        for (ModeConfig mode : modes)
        {
            if (mode.getId().equals(id))
                return mode;
        }
        return null;
    }

    private void readVersions(Element vendorElement)
    {
        List<Element> versionElements = vendorElement.getChild(VERSIONS_KEY).getChildren(VERSION_KEY);
        for (Element versionElement : versionElements)
        {
            JvmVersion jvmVersion = new JvmVersion(this);
            jvmVersion.read(versionElement);
            jvmVersions.add(jvmVersion);
        }
        // Sorting happens only after all versions are read, so idRef lookups during reading see
        // file order, not sorted order.
        Collections.sort(jvmVersions);
    }

    /**
     * A trailing plus on an id is ignored when matching. With allowLower, a version whose id is a
     * prefix of the request also matches, so 1.8 matches 1.8.0_292. On reaching the first id newer
     * than the request, the method returns the entry before it, or that newer entry if it is
     * first. With no match at all, allowLower returns the last entry, or null for an empty list.
     */
    private JvmVersion findVersionInternal(String version, boolean allowLower)
    {
        ListIterator<JvmVersion> it = jvmVersions.listIterator();
        JvmVersion jvmVersion = null;
        while (it.hasNext())
        {
            jvmVersion = it.next();
            String id = jvmVersion.getId();
            if (id.endsWith("+"))
                id = id.substring(0, id.length() - 1);
            if (id.equals(version))
                return jvmVersion;
            if (allowLower && version.startsWith(id))
                return jvmVersion;
            if (allowLower && isOlderVersion(version, id))
            {
                // The first previous() returns the current element again; the second one yields
                // its predecessor.
                it.previous();
                if (it.hasPrevious())
                    jvmVersion = it.previous();
                return jvmVersion;
            }
        }
        return allowLower ? jvmVersion : null;
    }

    private boolean isOlderVersion(String version, String id)
    {
        // Mixed numbering schemes never count as older. When both ids use the 1.x scheme, the id
        // is cut to the request's length and compared as strings: 1.4 against 1.5.0 compares 1.4
        // with 1.5, so it is older.
        if (version.startsWith("1.") && id.startsWith("1."))
        {
            // 1.5.6_02 is older than 1.5.7
            String comparePrefix = prefixOf(id, version.length());
            return version.compareTo(comparePrefix) < 0;
        }
        if (!version.startsWith("1.") && !id.startsWith("1."))
        {
            // 10.0.1 is older than 11.0
            try
            {
                // Only the leading numbers are compared. A non-numeric part yields false rather
                // than an error.
                return parseVersionNumber(version) < parseVersionNumber(id);
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        // no match
        return false;
    }

    /**
     * Keeps the text before the first dot, then before the first dash, then before the first
     * underscore, so 17-ea gives 17. Any other text makes parseInt throw.
     */
    private int parseVersionNumber(String version)
    {
        version = stripAfter(version, '.');
        version = stripAfter(version, '-');
        version = stripAfter(version, '_');
        return Integer.parseInt(version);
    }

    private static String stripAfter(String version, char separator)
    {
        int sep = version.indexOf(separator);
        if (sep > -1)
            version = version.substring(0, sep);
        return version;
    }

    private String prefixOf(String id, int length)
    {
        return id.substring(0, Math.min(length, id.length()));
    }

    @Override
    public String toString()
    {
        // Returns the display name, which stays empty if the element did not set one.
        return displayName;
    }
}
