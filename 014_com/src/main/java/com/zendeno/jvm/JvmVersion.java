package com.zendeno.jvm;

import com.zendeno.settings.IdentifiedItem;
import com.zendeno.export.JreInstall;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

/**
 * A JVM version read from the vendor configuration. Its modes, defaults and source-archive
 * settings come either from its own element or from another version of the same vendor named by
 * idRef.
 */
public class JvmVersion extends IdentifiedItem implements Comparable {
    private static final String modeRefsTag = "modeRefs";
    private static final String modeRefTag = "modeRef";
    private static final String unsupportedTag = "unsupported";
    private static final String releaseTag = "release";
    private static final String idAttr = "id";
    private static final String idRefAttr = "idRef";
    private static final String preferredAttr = "preferred";
    private static final String specificJvmOptionsAttr = "specificJVMOptions";
    private static final String jdkAttr = "jdk";
    private static final String jreAttr = "jre";
    private static final String srcFileNameAttr = "srcFileName";
    private static final String srcFileDirPrefixAttr = "srcFileDirPrefix";
    private static final String interfaceAttr = "interface";

    private static final String srcZipName = "src.zip";
    private static final String emptyValue = "";

    private VendorDefinition vendor;
    private String interfaceName = emptyValue;
    private List<ModeDefinition> jreModes;
    private List<ModeDefinition> jdkModes;
    private ModeDefinition defaultJreMode;
    private ModeDefinition defaultJdkMode;
    private String specificOptions = emptyValue;
    private String srcFileName = srcZipName;
    private String srcFileDirPrefix = emptyValue;
    private Set<String> unsupportedReleases;

    /**
     * Starts with empty mode lists and no default modes. load fills them, and the defaults stay
     * null until then.
     */
    JvmVersion(VendorDefinition vendor)
    {
        this.vendor = vendor;
        jreModes = new LinkedList < ModeDefinition > ();
        jdkModes = new LinkedList < ModeDefinition > ();
        unsupportedReleases = new HashSet < String > ();
    }

    /**
     * Returns the vendor to which this version belongs
     * 
     * @return the vendor to which this version belongs
     *
     */
    public VendorDefinition getVendor()
    {
        return vendor;
    }

    /**
     * Returns a list of <code>ModeDefinition</code> objects.
     * 
     * @param jre
     *            return the JRE modes if <code>true</code>, the JDK modes otherwise
     * @return the list
     */
    public List<ModeDefinition> getModes(boolean jre)
    {
        return jre ? jreModes : jdkModes;
    }

    /**
     * Finds a <code>ModeDefinition</code> that matches the given installation
     * information.
     * 
     * @param install
     *            installation information
     * @param jre
     *            if <code>true</code>, the JRE modes are searched, otherwise
     *            the JDK modes
     * @return a matching <code>ModeDefinition</code>, or <code>null</code> if
     *         no such mode can be found.
     */
    public ModeDefinition findMode(JreInstall install, boolean jre)
    {
        // An empty mode id means the install has no explicit mode, so one is picked from its
        // version string instead.
        String id = install.getModeId();
        if (id.equals(emptyValue))
            return resolveMode(install, jre);
        // Matching is by key against the JRE or JDK list only. A key that exists only in the other
        // list yields null.
        List<ModeDefinition> modes = jre ? jreModes : jdkModes;
        for (int i = 0; i < modes.size(); ++i) {
            ModeDefinition mode = modes.get(i);
            if (mode.getKey().equals(id))
                return mode;
        }
        return null;
    }

    /**
     *
     * Returns the default mode for this JVM version from the JRE or JDK modes.
     * 
     * @param jre
     *            look in the JRE modes if <code>true</code>, the JDK modes otherwise
     * @return the mode with the key of the default mode, or <code>null</code>.
     *
     */
    public ModeDefinition getDefaultMode(boolean jre)
    {
        // The default mode is looked up again in the current list by key, so the returned instance
        // is the one held in that list. If the key is absent, the result is null.
        ModeDefinition defaultMode = jre ? defaultJreMode : defaultJdkMode;
        List<ModeDefinition> list = jre ? jreModes : jdkModes;
        for (int i = 0; i < list.size(); ++i) {
            ModeDefinition mode = list.get(i);
            if (mode.getKey().equals(defaultMode.getKey()))
                return mode;
        }
        return null;
    }
    
    /**
     * Picks a mode when the install names none. For example, "1.3.1_07" gives the update number 7,
     * which is at least 7, so the install is switched to the "interpreted" mode.
     */
    public ModeDefinition resolveMode(JreInstall install, boolean jre)
    {
        String version = install.getVersion();
        // Only "1.3.1_" versions get special treatment. Every other version gets the default JRE
        // or JDK mode.
        if (version.startsWith("1.3.1_"))
            try {
                // substring(6) is the text after the "1.3.1_" prefix. A suffix that is not
                // numeric, such as "1.3.1_b", is ignored and falls through to the default.
                int update = Integer.parseInt(version.substring(6));
                if (update >= 7) {
                    // This writes the mode id back into the install as a side effect. findMode
                    // then takes the keyed path, so it does not recurse back into this method, and
                    // it returns null if the list has no "interpreted" mode.
                    install.setModeId("interpreted");
                    return findMode(install, jre);
                }
            }
            catch (NumberFormatException e) {
            }
        return jre ? defaultJreMode : defaultJdkMode;
    }

    /**
     * Returns the interface for this version.
     * 
     * @return the interface, or <code>""</code> if this has not been set for this
     *         particular version.
     */
    public String getInterfaceName()
    {
        return interfaceName;
    }

    /**
     * Returns the specific JVM options for this version.
     * 
     * @return the specific options, or the empty string.
     */
    public String getSpecificOptions()
    {
        return specificOptions;
    }

    /**
     * Returns the file which contains the JDK source code archive for this version.
     * 
     * @return the file name, or <code>"src.zip"</code>.
     */
    public String getSrcFileName()
    {
        return srcFileName;
    }

    /**
     * Returns whether the given release is listed as unsupported for this version.
     * 
     * @param release
     *            the release string
     * @return <code>true</code> if the release is unsupported
     */
    public boolean isUnsupported(String release)
    {
        return unsupportedReleases.contains(release);
    }

    /**
     * @return path prefix inside the source archive, or the empty string.
     */
    public String getSrcFileDirPrefix()
    {
        return srcFileDirPrefix;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // With idRef, everything except the unsupported releases is taken from the referenced
        // version. That version must already be loaded in the vendor, otherwise loading fails.
        String idRef = element.getAttributeValue(idRefAttr);
        if (idRef != null) {
            JvmVersion reference = vendor.findVersion(idRef);
            if (reference == null)
                throw new RuntimeException("Invalid JVM version reference for version " + getKey() + " of vendor "
                        + vendor.getKey());
            interfaceName = reference.interfaceName;
            // The mode lists are shared with the referenced version, not copied, so changing one
            // list affects both versions.
            jreModes = reference.jreModes;
            jdkModes = reference.jdkModes;
            defaultJreMode = reference.defaultJreMode;
            defaultJdkMode = reference.defaultJdkMode;
            specificOptions = reference.specificOptions;
            srcFileName = reference.srcFileName;
            srcFileDirPrefix = reference.srcFileDirPrefix;
        }
        else {
            interfaceName = readString(element, interfaceAttr, interfaceName);
            specificOptions = readString(element, specificJvmOptionsAttr, specificOptions);
            srcFileName = readString(element, srcFileNameAttr, srcFileName);
            srcFileDirPrefix = readString(element, srcFileDirPrefixAttr, srcFileDirPrefix);
            loadUnsupported(element);
            loadModes(element);
            // Every version must end up with at least one JRE mode and one JDK mode. Excluded
            // modes do not count toward this.
            if (jdkModes.size() == 0 || jreModes.size() == 0)
                throw new RuntimeException("Invalid JVM vendor configuration: version " + getKey() + " of vendor "
                        + vendor.getKey() + " has no mode references.");
            // If no mode reference was marked preferred, the first listed mode becomes the
            // default.
            if (defaultJreMode == null)
                defaultJreMode = jreModes.get(0);
            if (defaultJdkMode == null)
                defaultJdkMode = jdkModes.get(0);
        }
    }

    @Override
    public void writeSettings(Element element)
    {
        // Versions are only read from configuration and never written back.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String defaultName()
    {
        return emptyValue;
    }

    /**
     * Each modeRef resolves through the vendor. A missing jdk or jre attribute counts as true, so
     * a plain reference lands in both lists.
     */
    private void loadModes(Element element)
    {
        Element child = element.getChild(modeRefsTag);
        if (child == null) {
            // When modeRefs is absent, only the key is printed and the lists stay empty. load then
            // fails on the empty-list check.
            System.err.println(getKey());
            return;
        }
        List values = child.getChildren(modeRefTag);
        for (int i = 0; i < values.size(); ++i) {
            Element modeRefElement = (Element) values.get(i);
            String idRef = modeRefElement.getAttributeValue(idRefAttr);
            ModeDefinition mode = vendor.findMode(idRef);
            if (mode == null)
                throw new RuntimeException("Invalid JVM vendor configuration: mode reference " + idRef
                        + " for version " + getKey() + " of vendor " + vendor.getKey() + " was not found.");
            // Excluded modes are skipped silently, before the preferred flag is read.
            if (mode.isExcluded())
                continue;
            String preferredString = modeRefElement.getAttributeValue(preferredAttr);
            boolean preferred = preferredString != null && Boolean.valueOf(preferredString).booleanValue();
            String jdkString = modeRefElement.getAttributeValue(jdkAttr);
            if (jdkString == null || Boolean.valueOf(jdkString).booleanValue()) {
                jdkModes.add(mode);
                // If several references are marked preferred, the last one in document order wins.
                if (preferred)
                    defaultJdkMode = mode;
            }
            String jreString = modeRefElement.getAttributeValue(jreAttr);
            if (jreString == null || Boolean.valueOf(jreString).booleanValue()) {
                jreModes.add(mode);
                if (preferred)
                    defaultJreMode = mode;
            }
        }
    }

    private void loadUnsupported(Element element)
    {
        Element child = element.getChild(unsupportedTag);
        if (child == null)
            return;
        List elements = child.getChildren(releaseTag);
        for (int i = 0; i < elements.size(); ++i) {
            Element releaseElement = (Element) elements.get(i);
            String releaseId = releaseElement.getAttributeValue(idAttr);
            // A release element without an id attribute adds null to the set.
            unsupportedReleases.add(releaseId);
        }
    }

    /**
     * Compares two JVM versions by their key.
     * 
     * @param other
     *            the version to compare this object against.
     * @return a negative integer, zero, or a positive integer as this object is
     *         less than, equal to, or greater than the specified object.
     */
    public int compareByName(JvmVersion other)
    {
        return getKey().compareTo(other.getKey());
    }

    /**
     * Compares two JVM versions by their key.
     * 
     * @param o
     *            the version to compare this object against.
     * @return a negative integer, zero, or a positive integer as this object is
     *         less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(Object o)
    {
        // Throws ClassCastException if the argument is not a JvmVersion.
        return compareByName((JvmVersion) o);
    }

}
