/*
 * Represents one version of a vendor's virtual machine and the modes it offers for JRE and JDK
 * use. readXml either copies settings from an earlier version named by idRef, or reads its own
 * attributes, unsupported releases and mode references. Each reference is resolved through the
 * vendor, and modes excluded on the current platform are skipped. selectMode, selectFallbackMode
 * and getPreferredMode then pick a mode from the JRE or JDK list. Versions order themselves by
 * name, which JvmVendor uses to sort and search them.
 */
package com.zendeno.frontend.jvm;

import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.config.session.JvmConfig;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * Reference Java virtual machine version, to be used by configurations. 
 */
public class JvmVersion extends ConfigNode implements Comparable
{

    private static final String MODE_REFS_ELEMENT = "modeRefs";
    private static final String MODE_REF_ELEMENT = "modeRef";
    private static final String UNSUPPORTED_ELEMENT = "unsupported";
    private static final String RELEASE_ELEMENT = "release";

    private static final String ID_ATTR = "id";
    private static final String ID_REF_ATTR = "idRef";
    private static final String PREFERRED_ATTR = "preferred";
    private static final String SPECIFIC_OPTIONS_ATTR = "specificJVMOptions";
    private static final String JDK_ATTR = "jdk";
    private static final String JRE_ATTR = "jre";
    private static final String SRC_FILE_NAME_ATTR = "srcFileName";
    private static final String SRC_FILE_DIR_PREFIX_ATTR = "srcFileDirPrefix";
    private static final String INTERFACE_ATTR = "interface";

    private static final String DEFAULT_SRC_FILE = "src.zip";
    private static final String EMPTY = "";

    private JvmVendor vendor;
    /**
     * Modes usable for each install type. After readXml without idRef both lists are non-empty;
     * with idRef they are the very list objects of the referenced version.
     */
    private List<JvmMode> jreModes;
    private List<JvmMode> jdkModes;

    /**
     * Preferred mode for each list, or its first entry when no modeRef is marked preferred.
     */
    private JvmMode defaultJreMode;
    private JvmMode defaultJdkMode;

    private String interfaceType = EMPTY;
    private String jvmOptions = EMPTY;
    /**
     * Stays src.zip when the srcFileName attribute is absent.
     */
    private String srcFileName = DEFAULT_SRC_FILE;
    private String srcFileDirPrefix = EMPTY;

    private Set<String> unsupportedReleases;

    JvmVersion(JvmVendor vendor)
    {
        this.vendor = vendor;
        jreModes = new LinkedList<JvmMode>();
        jdkModes = new LinkedList<JvmMode>();

        unsupportedReleases = new HashSet<String>();
    }

    public JvmVendor getVendor()
    {
        return vendor;
    }

    public List<JvmMode> getModes(boolean isJre)
    {
        return isJre ? jreModes : jdkModes;
    }

    /**
     * An empty mode reference defers to selectFallbackMode. Otherwise the first mode in the chosen
     * list with exactly that name is returned, or null when none matches, as for a mode excluded
     * on this platform.
     */
    public JvmMode selectMode(JvmConfig config, boolean isJre)
    {
        String modeRef = config.getModeRef();
        if (modeRef.equals(EMPTY))
            return selectFallbackMode(config, isJre);

        List<JvmMode> modes = isJre ? jreModes : jdkModes;
        for (JvmMode mode : modes)
        {
            if (mode.getName().equals(modeRef))
                return mode;
        }

        // assume broken config
        return null;
    }

    public JvmMode getPreferredMode(boolean isJre)
    {
        JvmMode defaultMode = isJre ? defaultJreMode : defaultJdkMode;

        List<JvmMode> modes = isJre ? jreModes : jdkModes;
        for (JvmMode mode : modes)
        {
            // Matches by name rather than identity, returning the list entry that carries the
            // default's name, or null if no entry has that name.
            if (mode.getName().equals(defaultMode.getName()))
                return mode;
        }

        return null;
    }

    /**
     * For version 1.3.1_xx where xx >= 7, the interpreted mode is used instead of the default mode.
     * 
     * @param config
     *            the configuration without a mode reference
     * @param isJre
     *            the flag indicating whether we're looking for a JRE or JDK
     */
    public JvmMode selectFallbackMode(JvmConfig config, boolean isJre)
    {
        // For "1.3.1_07" the text after the six-character prefix is "07", which parses as 7, so
        // the mode is switched. "1.3.1_06" keeps the default, and a suffix such as "07a" fails to
        // parse and also keeps it.
        String versionStr = config.getVersionString();
        if (versionStr.startsWith("1.3.1_"))
        {
            try
            {
                int minorVersion = Integer.parseInt(versionStr.substring(6));
                if (minorVersion >= 7)
                {
                    // Writes the mode into the caller's config, then selects again through
                    // selectMode, which looks the name up in the JRE or JDK list.
                    config.setMode("interpreted");
                    return selectMode(config, isJre);
                }
            }
            catch (NumberFormatException e)
            {
                // probably a broken version string, ignore
            }
        }

        // Non-null after a successful readXml, since defaults are filled from the first listed
        // modes.
        return isJre ? defaultJreMode : defaultJdkMode;
    }

    public String getInterfaceType()
    {
        return interfaceType;
    }

    public String getJvmOptions()
    {
        return jvmOptions;
    }

    public String getSrcFileName()
    {
        return srcFileName;
    }

    public boolean isUnsupported(String releaseName)
    {
        return unsupportedReleases.contains(releaseName);
    }

    public String getSrcFileDirPrefix()
    {
        return srcFileDirPrefix;
    }

    public void readXml(Element versionElement)
    {
        super.readXml(versionElement);

        // The referenced version is looked up by exact name and must already be in the vendor's
        // list; otherwise loading stops with a RuntimeException.
        String refId = versionElement.getAttributeValue(ID_REF_ATTR);
        if (refId != null)
        {
            JvmVersion other = vendor.findVersion(refId);
            if (other == null)
                throw new RuntimeException("Invalid JVM version reference for version " + getName() + " of vendor "
                        + vendor.getName());

            interfaceType = other.interfaceType;
            // The lists are shared rather than copied, so both versions see the same mode objects.
            jreModes = other.jreModes;
            jdkModes = other.jdkModes;
            defaultJreMode = other.defaultJreMode;
            defaultJdkMode = other.defaultJdkMode;
            jvmOptions = other.jvmOptions;
            srcFileName = other.srcFileName;
            srcFileDirPrefix = other.srcFileDirPrefix;
        }
        else
        {
            interfaceType = readString(versionElement, INTERFACE_ATTR, interfaceType);
            jvmOptions = readString(versionElement, SPECIFIC_OPTIONS_ATTR, jvmOptions);
            srcFileName = readString(versionElement, SRC_FILE_NAME_ATTR, srcFileName);
            srcFileDirPrefix = readString(versionElement, SRC_FILE_DIR_PREFIX_ATTR, srcFileDirPrefix);

            loadUnsupported(versionElement);
            loadModeRefs(versionElement);
            // Both lists must end up non-empty. This check also fails when the modeRefs element is
            // missing or every referenced mode is excluded on this platform.
            if (jdkModes.size() == 0 || jreModes.size() == 0)
                throw new RuntimeException("Invalid JVM vendor configuration: version " + getName() + " of vendor "
                        + vendor.getName() + " has no mode references.");

            // A preferred flag set in loadModeRefs wins; otherwise the first listed mode becomes
            // the default.
            if (defaultJreMode == null)
                defaultJreMode = jreModes.get(0);
            if (defaultJdkMode == null)
                defaultJdkMode = jdkModes.get(0);
        }
    }

    public void save(Element element)
    {
        throw new UnsupportedOperationException();
    }

    protected String getNodeName()
    {
        return "";
    }

    private void loadModeRefs(Element versionElement)
    {
        Element refsElement = versionElement.getChild(MODE_REFS_ELEMENT);
        if (refsElement == null)
        {
            System.err.println(getName());
            return;
        }

        List<Element> refElements = refsElement.getChildren(MODE_REF_ELEMENT);
        for (Element e : refElements)
        {
            String modeId = e.getAttributeValue(ID_REF_ATTR);
            // An unknown mode name aborts loading, while an excluded mode is skipped without
            // notice.
            JvmMode mode = vendor.findMode(modeId);
            if (mode == null)
                throw new RuntimeException("Invalid JVM vendor configuration: mode reference " + modeId
                        + " for version " + getName() + " of vendor " + vendor.getName() + " was not found.");

            if (mode.isExcluded())
                continue;

            String preferredStr = e.getAttributeValue(PREFERRED_ATTR);
            // new Boolean(String) is true only for "true" in any letter case, so any other value
            // counts as not preferred.
            boolean isPreferred = preferredStr != null && new Boolean(preferredStr).booleanValue();

            String supportJdkStr = e.getAttributeValue(JDK_ATTR);
            // A missing jdk or jre attribute means the mode is offered for that type. If several
            // references are marked preferred, the last one read becomes the default.
            if (supportJdkStr == null || new Boolean(supportJdkStr).booleanValue())
            {
                jdkModes.add(mode);
                if (isPreferred)
                    defaultJdkMode = mode;
            }

            String supportJreStr = e.getAttributeValue(JRE_ATTR);
            if (supportJreStr == null || new Boolean(supportJreStr).booleanValue())
            {
                jreModes.add(mode);
                if (isPreferred)
                    defaultJreMode = mode;
            }
        }
    }

    private void loadUnsupported(Element versionElement)
    {
        Element unsupportedElement = versionElement.getChild(UNSUPPORTED_ELEMENT);
        if (unsupportedElement == null)
            return;

        List<Element> releaseElements = unsupportedElement.getChildren(RELEASE_ELEMENT);
        for (Element e : releaseElements)
        {
            // Each release id is stored as given, and isUnsupported later needs an exact match.
            String releaseName = e.getAttributeValue(ID_ATTR);
            unsupportedReleases.add(releaseName);
        }
    }

    public int compareVersion(JvmVersion other)
    {
        // Plain lexicographic comparison of names, so "1.10" sorts before "1.9".
        return getName().compareTo(other.getName());
    }

    public int compareTo(Object o)
    {
        // The cast means that comparing with any object that is not a JvmVersion throws
        // ClassCastException.
        JvmVersion other = (JvmVersion)o;
        return compareVersion(other);
    }

}
