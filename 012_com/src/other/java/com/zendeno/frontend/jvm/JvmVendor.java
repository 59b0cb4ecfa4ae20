/*
 * Models one vendor entry: readXml reads its names and hide flag, then builds its modes and
 * versions, each keeping a back reference to this vendor. Modes must load first because each
 * JvmVersion resolves its mode references through findMode during its own readXml. A version with
 * an idRef copies an earlier version found through findVersion. Versions are sorted by name once
 * all are read, and the version lookups rely on that ascending order.
 */
package com.zendeno.frontend.jvm;

import com.welneria.framework.platform.Platform;
import com.zendeno.model.ConfigNode;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

/**
 * wrapper for a vendor element of vendors.xml
 */
public class JvmVendor extends ConfigNode
{

    private static final String MODES_ELEMENT = "modes";
    private static final String MODE_ELEMENT = "mode";
    private static final String VERSIONS_ELEMENT = "versions";
    private static final String VERSION_ELEMENT = "version";

    private static final String FULL_NAME_ATTR = "fullName";
    private static final String DISPLAY_NAME_ATTR = "displayName";
    private static final String HIDE_ATTR = "hide";

    /**
     * Platform of the owning registry. Each mode reads it to decide whether it is excluded.
     */
    private Platform platform;
    private List<JvmMode> modes;
    private List<JvmVersion> versions;

    private String fullName = "";
    private String displayName = "";
    private boolean hidden = false;

    JvmVendor(Platform platform)
    {
        this.platform = platform;
        modes = new LinkedList<JvmMode>();
        versions = new LinkedList<JvmVersion>();
    }

    public Platform getPlatform()
    {
        return platform;
    }

    public JvmVersion findVersion(String version)
    {
        return findVersionMatch(version, false);
    }

    public JvmVersion matchVersion(String version)
    {
        return findVersionMatch(version, true);
    }

    /**
     * Walks backwards from the end of the sorted list, so it returns the greatest-named version
     * whose name starts with prefix, or null if none does.
     */
    public JvmVersion findLatestVersion(String prefix)
    {
        ListIterator it = versions.listIterator(versions.size());
        while (it.hasPrevious())
        {
            JvmVersion version = (JvmVersion)it.previous();
            if (version.getName().startsWith(prefix))
                return version;
        }

        return null;
    }

    public List<JvmVersion> getVersions()
    {
        return versions;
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

    public void readXml(Element vendorElement)
    {
        super.readXml(vendorElement);

        fullName = readString(vendorElement, FULL_NAME_ATTR, fullName);
        displayName = readString(vendorElement, DISPLAY_NAME_ATTR, displayName);
        hidden = readBoolean(vendorElement, HIDE_ATTR, hidden);

        // Order matters: versions look up modes by name while they are being read.
        loadModes(vendorElement);
        loadVersions(vendorElement);
    }

    public void save(Element element)
    {
        throw new UnsupportedOperationException();
    }

    protected String getNodeName()
    {
        return "";
    }

    private void loadModes(Element vendorElement)
    {
        Element modesContainer = vendorElement.getChild(MODES_ELEMENT);
        List<Element> modeElements = modesContainer.getChildren(MODE_ELEMENT);
        for (Element e : modeElements)
        {
            JvmMode mode = new JvmMode(this);
            mode.readXml(e);
            modes.add(mode);
        }
    }

    JvmMode findMode(String modeName)
    {
        for (JvmMode mode : modes)
        {
            if (mode.getName().equals(modeName))
                return mode;
        }

        return null;
    }

    private void loadVersions(Element vendorElement)
    {
        Element versionsContainer = vendorElement.getChild(VERSIONS_ELEMENT);
        List<Element> versionElements = versionsContainer.getChildren(VERSION_ELEMENT);
        // Versions are appended in file order and sorted only after all are read. An idRef can
        // therefore only reach versions that appear earlier in the file.
        for (Element e : versionElements)
        {
            JvmVersion version = new JvmVersion(this);
            version.readXml(e);
            versions.add(version);
        }
        // Sorting uses JvmVersion.compareTo, which is a plain string comparison of names.
        Collections.sort(versions);
    }

    /**
     * In exact mode, returns only a version with an equal name, or null. In match mode, walks the
     * ascending list and returns the first version whose name is a prefix of the target. Failing
     * that, it returns the version just below the first one that sorts above the target, else the
     * greatest version, or null for an empty list. With versions 1.4 and 1.6, target "1.5.0"
     * returns 1.4, and "1.3" also returns 1.4.
     */
    private JvmVersion findVersionMatch(String targetVersion, boolean acceptInitialMatch)
    {
        JvmVersion last = null;
        for (ListIterator it = versions.listIterator(); it.hasNext();)
        {
            JvmVersion version = (JvmVersion)it.next();
            String curVersionStr = version.getName();
            if (curVersionStr.equals(targetVersion))
                return version;

            if (acceptInitialMatch && targetVersion.startsWith(curVersionStr))
                return version;

            // Compares only as many characters of the current name as the target has, so a longer
            // name is judged by its leading part.
            if (acceptInitialMatch && targetVersion.compareTo(truncate(curVersionStr, targetVersion.length())) < 0)
            {
                // After next() the cursor sits past version, so the first previous() returns
                // version itself and the second yields the element before it. When there is no
                // earlier element, the lowest version is returned.
                it.previous();
                if (it.hasPrevious())
                    last = (JvmVersion)it.previous();
                else
                    last = version;
                return last;
            }

            last = version;
        }

        if (acceptInitialMatch)
            return last;
        else
            return null;
    }

    private String truncate(String str, int length)
    {
        return str.substring(0, Math.min(length, str.length()));
    }

}
