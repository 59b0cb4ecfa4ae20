/*
 * Describes one version entry of a vendor: which JRE and JDK modes apply, the default mode for
 * each, an interface name, extra JVM options and a set of unsupported release ids. VendorConfig
 * creates each instance and calls read. read either copies another version's settings through
 * idRef, or reads its own mode references and resolves each one against the vendor's already-read
 * modes. Later lookups pick a mode for a given Jre, either by its explicit mode id or by a
 * default. Instances sort by plain string comparison of their ids.
 */
package com.zendeno.jvm;

import com.zendeno.backend.XmlConfigNode;
import com.zendeno.backend.config.Jre;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

public class JvmVersion extends XmlConfigNode implements Comparable
{
    private static final String MODE_REFS_KEY         = "modeRefs"; 
    private static final String MODE_REF_KEY          = "modeRef";
    private static final String UNSUPPORTED_KEY       = "unsupported";
    private static final String RELEASE_KEY           = "release";
    private static final String ID_KEY                = "id";
    private static final String ID_REF_KEY            = "idRef";
    private static final String PREFERRED_KEY         = "preferred";
    private static final String SPECIFIC_OPTIONS_KEY  = "specificJVMOptions";
    private static final String JDK_KEY               = "jdk";
    private static final String JRE_KEY               = "jre";
    private static final String INTERFACE_KEY         = "interface";

    private VendorConfig vendor;
    private List<ModeConfig> jreModes;
    private List<ModeConfig> jdkModes;
    private ModeConfig defaultJre;
    private ModeConfig defaultJdk;

    private String interfaceName = "";
    private String specificJvmOptions = "";

    /**
     * Filled only when the element has no idRef. Release ids are matched exactly by isUnsupported.
     */
    private Set<String> unsupportedReleases;

    JvmVersion(VendorConfig vendor)
    {
        this.vendor = vendor;
        jreModes = new LinkedList<ModeConfig>();
        jdkModes = new LinkedList<ModeConfig>();
        unsupportedReleases = new HashSet<String>();
    }

    public List<ModeConfig> getModes(boolean jre)
    {
        return jre ? jreModes : jdkModes;
    }

    /**
     * Returns null when a mode id is set but no mode in the chosen list carries it. Ids are
     * compared exactly.
     */
    public ModeConfig findMode(Jre jvm, boolean jre)
    {
        String modeId = jvm.getModeId();
        if (modeId.equals(""))                          // use default mode if none is set
            return resolveMode(jvm, jre);
        List<ModeConfig> modes = jre ? jreModes : jdkModes;
        for (ModeConfig mode : modes)
        {
            if (mode.getId().equals(modeId))
                return mode;
        }
        return null;
    }

    /**
     * Looks the stored default up again by id in the current list, and returns the list entry that
     * has the same id.
     */
    public ModeConfig getDefaultMode(boolean jre)
    {
        ModeConfig defaultMode = jre ? defaultJre : defaultJdk;
        for (ModeConfig mode : (jre ? jreModes : jdkModes))
        {
            if (mode.getId().equals(defaultMode.getId()))
                return mode;
        }
        return null;
    }
    
    /**
     * This mutates the given Jre: for a matching update it stores the interpreted mode id on the
     * Jre before looking the mode up, so later calls see that id too. Example: 1.3.1_09 gives
     * update 9, which is at least 7, so the interpreted mode is returned, or null if this version
     * lists none. Both 1.3.1_05 and a non-numeric suffix fall back to the default.
     */
    public ModeConfig resolveMode(Jre jdk, boolean jre)
    {
        String jreVersion = jdk.getVersion();
        if (jreVersion.startsWith("1.3.1_"))             // 1.3.1 updates from _07 on use the interpreted mode
        {
            try
            {
                // substring(6) drops the six characters of the 1.3.1_ prefix.
                int updateNumber = Integer.parseInt(jreVersion.substring(6));
                if (updateNumber >= 7)
                {
                    jdk.setModeId("interpreted");
                    return findMode(jdk, jre);
                }
            }
            catch (NumberFormatException e)
            {
                // no match
            }
        }
        return jre ? defaultJre : defaultJdk;
    }

    public String getInterfaceName()
    {
        return interfaceName;
    }

    public String getSpecificJvmOptions()
    {
        return specificJvmOptions;
    }

    public boolean isUnsupported(String release)
    {
        return unsupportedReleases.contains(release);
    }

    @Override
    public void read(Element element)
    {
        super.read(element);

        String idRef = element.getAttributeValue(ID_REF_KEY);
        if (idRef != null)
        {
            // findVersion only sees versions read earlier, because VendorConfig adds each version
            // to its list after reading it. The referenced version must therefore appear before
            // this one in the XML.
            JvmVersion alias = vendor.findVersion(idRef);
            if (alias == null)
                throw new RuntimeException("Invalid JVM version reference for version " + getId() + " of vendor " + vendor.getId());
            interfaceName = alias.interfaceName;
            // The mode lists are shared by reference with the alias, not copied. Unsupported
            // releases are not taken over, so this version's set stays empty.
            jreModes = alias.jreModes;
            jdkModes = alias.jdkModes;
            defaultJre = alias.defaultJre;
            defaultJdk = alias.defaultJdk;
            specificJvmOptions = alias.specificJvmOptions;
        }
        else
        {
            interfaceName = readString(element, INTERFACE_KEY, interfaceName);
            specificJvmOptions = readString(element, SPECIFIC_OPTIONS_KEY, specificJvmOptions);
            readUnsupported(element);
            readModeRefs(element);
            // After excluded modes are dropped, a version must still have at least one JRE mode
            // and one JDK mode, or loading fails.
            if (jdkModes.size() == 0 || jreModes.size() == 0)
                throw new RuntimeException("Invalid JVM vendor configuration: version " + getId() + " of vendor " + vendor.getId() + " has no mode references.");
            // Without a preferred mode reference, the first listed mode becomes the default.
            if (defaultJre == null)
                defaultJre = jreModes.get(0);
            if (defaultJdk == null)
                defaultJdk = jdkModes.get(0);
        }
    }

    @Override
    public void write(Element root)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getRootName()
    {
        return "";
    }

    private void readModeRefs(Element version)
    {
        Element modeRefs = version.getChild(MODE_REFS_KEY);
        // Without a modeRefs child, only the version id is printed to standard error. The lists
        // then stay empty, so read throws right after.
        if (modeRefs == null)
        {
            System.err.println(getId());
            return;
        }
        List<Element> modeRefList = modeRefs.getChildren(MODE_REF_KEY);
        for (Element modeRef : modeRefList)
        {
            String modeRefId = modeRef.getAttributeValue(ID_REF_KEY);
            ModeConfig mode = vendor.findMode(modeRefId);
            if (mode != null)
            {
                // Modes excluded for the host platform are skipped without error, and this can
                // leave a list empty.
                if (mode.isExcluded())
                    continue;
                String s = modeRef.getAttributeValue(PREFERRED_KEY);
                boolean preferred = (s != null && Boolean.parseBoolean(s));
                // A missing jdk or jre attribute counts as true, so by default a mode goes into
                // both lists. When several references are preferred, the last one wins.
                s = modeRef.getAttributeValue(JDK_KEY);
                if (s == null || Boolean.parseBoolean(s))
                {
                    jdkModes.add(mode);
                    if (preferred)
                        defaultJdk = mode;
                }
                s = modeRef.getAttributeValue(JRE_KEY);
                if (s == null || Boolean.parseBoolean(s))
                {
                    jreModes.add(mode);
                    if (preferred)
                        defaultJre = mode;
                }
            }
            else
                throw new RuntimeException("Invalid JVM vendor configuration: mode reference " + modeRefId + " for version " + getId() + " of vendor " + vendor.getId() + " was not found.");
        }
    }

    private void readUnsupported(Element version)
    {
        Element unsupported = version.getChild(UNSUPPORTED_KEY);
        if (unsupported == null)
            return;
        for (Element release : (List<Element>)unsupported.getChildren(RELEASE_KEY))
        {
            String id = release.getAttributeValue(ID_KEY);
            unsupportedReleases.add(id);
        }
    }

    /**
     * Ids compare character by character, so 11 sorts before 9 and 1.8 sorts before 11.
     */
    public int compareVersionTo(JvmVersion other)
    {
        String id = getId();
        String otherId = other.getId();
        return id.compareTo(otherId);
    }

    @Override
    public int compareTo(Object other)
    {
        return compareVersionTo((JvmVersion) other);
    }
}
