/*
 * Holds what is known about a target JVM for attaching to it: Java home, the VM info string, major
 * version, whether the vendor names Oracle, bitness, and any dynamic agent loading flag among its
 * arguments. It is filled in one of three ways: from a HotspotDescriptor's perf-data properties,
 * from a saved XML element, or later through loadFrom with the VM's system properties and argument
 * string. writeTo stores the fields as XML attributes that the XML constructor reads back, though
 * vmId is not written. Most accessors are synchronized because loadFrom can replace fields after
 * construction.
 */
package com.zendeno.attach.util;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nullable;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

import com.zendeno.attach.AttachableVm;
import com.zendeno.attach.hotspot.HotspotDescriptor;

public class JvmInfo implements Serializable {
    /**
     * Read once when the class loads; when true, the descriptor constructor prints the perf data
     * it reads.
     */
    private static final boolean DEBUG_JVM_STAT = Boolean.getBoolean("zendeno.debugJvmStat");

    private static final String JVM_ARGS_PROPERTY = "java.rt.vmArgs";

    private static final String DISABLE_AGENT_FLAG = "-XX:-EnableDynamicAgentLoading";
    /**
     * The only arguments filterVmArgs keeps, checked in this order.
     */
    private static final List<String> AGENT_FLAGS = Arrays.asList(DISABLE_AGENT_FLAG, "-XX:+EnableDynamicAgentLoading");

    private static final String JAVA_HOME_KEY = "javaHome";
    private static final String JAVA_VM_INFO_KEY = "javaVmInfo";
    private static final String ATTACH_VM_ARGS_KEY = "attachVmArgs";
    private static final String IS_64_BIT_KEY = "is64Bit";
    private static final String ORACLE_KEY = "oracle";
    private static final String JAVA_VERSION_KEY = "javaVersion";

    /**
     * Set to true by loadFrom and the XML constructor; from a descriptor it mirrors isSupported().
     */
    private boolean loaded;

    private String javaHome;
    private String javaVmInfo;
    private String attachVmArgs; // filtered
    /**
     * Stays 0 until a version string is parsed, and becomes 0 if that string cannot be parsed.
     */
    private int majorVersion;
    private boolean oracle;
    private String javaVersion;
    /**
     * Set only by the descriptor constructor; XML-built instances have null.
     */
    private final String vmId;

    private final boolean is64Bit;

    public JvmInfo(HotspotDescriptor hotspotDescriptor) {
        if (DEBUG_JVM_STAT) hotspotDescriptor.printPerfData();

        this.vmId = hotspotDescriptor.getUserName();
        javaHome = hotspotDescriptor.getProperty("java.property.java.home");
        javaVmInfo = hotspotDescriptor.getProperty("java.property.java.vm.info");
        attachVmArgs = filterVmArgs(hotspotDescriptor.getProperty(JVM_ARGS_PROPERTY));
        // For a JDK 8 style layout, e.g. /opt/jdk containing /opt/jdk/jre, javaHome becomes
        // /opt/jdk/jre.
        if (new File(javaHome, "jre").exists()) javaHome = javaHome + File.separator + "jre";
        parseVersion(hotspotDescriptor.getProperty("java.property.java.version"));
        String vendor = hotspotDescriptor.getProperty("java.property.java.vm.vendor");
        oracle = vendor != null && vendor.toLowerCase().contains("oracle");
        is64Bit = hotspotDescriptor.is64Bit();
        loaded = hotspotDescriptor.isSupported();
    }

    public JvmInfo(IXMLElement element) {
        vmId = null;
        // Missing attributes default to false, and a missing version leaves majorVersion at 0.
        oracle = Boolean.parseBoolean(element.getAttribute(ORACLE_KEY, String.valueOf(false)));
        is64Bit = Boolean.parseBoolean(element.getAttribute(IS_64_BIT_KEY, String.valueOf(false)));
        javaHome = element.getAttribute(JAVA_HOME_KEY, null);
        javaVmInfo = element.getAttribute(JAVA_VM_INFO_KEY, null);
        attachVmArgs = element.getAttribute(ATTACH_VM_ARGS_KEY, null);
        parseVersion(element.getAttribute(JAVA_VERSION_KEY, null));
        loaded = true;
    }

    /**
     * Only the property-derived fields change here; is64Bit and vmId are final and keep their
     * constructor values.
     */
    public synchronized void loadFrom(Properties properties, String vmArgs) {
        javaHome = properties.getProperty("java.home");
        javaVmInfo = properties.getProperty("java.vm.info");
        attachVmArgs = filterVmArgs(vmArgs);
        if (new File(javaHome, "jre").exists()) javaHome = javaHome + File.separator + "jre";
        parseVersion(properties.getProperty("java.version"));
        String vendor = properties.getProperty("java.vm.vendor");
        oracle = vendor != null && vendor.toLowerCase().contains("oracle");
        loaded = true;
    }

    /**
     * Keeps the raw string and reduces it to a major number, e.g. "1.8.0_292" drops "1." to
     * "8.0_292", then cuts at the dot to 8; "17.0.2" gives 17; "21-ea" has no dot and is cut at
     * the dash to 21. A null version leaves majorVersion unchanged, and text that is not a number
     * sets it to 0.
     */
    private void parseVersion(String version) {
        javaVersion = version;
        if (javaVersion != null) {
            String tempVersion = javaVersion;
            if (tempVersion.startsWith("1.")) tempVersion = javaVersion.substring(2);
            int firstIndex = tempVersion.indexOf('.');
            if (firstIndex > -1) tempVersion = tempVersion.substring(0, firstIndex);
            int dashIndex = tempVersion.indexOf('-');
            if (dashIndex > -1) tempVersion = tempVersion.substring(0, dashIndex);
            try {
                majorVersion = Integer.parseInt(tempVersion);
            } catch (NumberFormatException nfe) {
                majorVersion = 0;
            }
        }
    }

    /**
     * The loaded flag is not written because the XML constructor always sets it to true.
     */
    public void writeTo(XMLElement element) {
        AttachableVm.setOptionalAttribute(element, JAVA_HOME_KEY, javaHome);
        AttachableVm.setOptionalAttribute(element, JAVA_VM_INFO_KEY, javaVmInfo);
        AttachableVm.setOptionalAttribute(element, ATTACH_VM_ARGS_KEY, attachVmArgs);
        element.setAttribute(IS_64_BIT_KEY, String.valueOf(is64Bit));
        element.setAttribute(ORACLE_KEY, String.valueOf(oracle));
        AttachableVm.setOptionalAttribute(element, JAVA_VERSION_KEY, javaVersion);
    }

    /**
     * Returns only the agent-loading flags found by substring match, space-joined, e.g. "-Xmx1g
     * -XX:+EnableDynamicAgentLoading" yields "-XX:+EnableDynamicAgentLoading". Returns null for
     * null input or when neither flag appears.
     */
    private static String filterVmArgs(String vmArgs) {
        if (vmArgs != null) {
            StringBuilder relevantFlags = new StringBuilder();
            for (String flag : AGENT_FLAGS) {
                if (vmArgs.contains(flag)) {
                    if (relevantFlags.length() > 0) relevantFlags.append(" ");
                    relevantFlags.append(flag);
                }
            }
            if (relevantFlags.length() > 0) return relevantFlags.toString();
        }
        return null;
    }

    public synchronized boolean isSharingEnabled() {
        return javaVmInfo != null && javaVmInfo.contains("sharing");
    }

    public synchronized boolean isSharingLimited() {
        // An unknown version (0) also counts as below 12.
        return isSharingEnabled() && majorVersion < 12;
    }

    public synchronized String getJavaHome() {
        return javaHome;
    }

    /**
     * Not synchronized because is64Bit is final.
     */
    public boolean is64BitVm() {
        return is64Bit;
    }

    public synchronized int getMajorVersion() {
        return majorVersion;
    }

    public synchronized boolean isOracleVm() {
        return oracle;
    }

    /**
     * Yields at most the disabling flag; the enabling flag is kept in attachVmArgs but never
     * returned here.
     */
    public synchronized List<String> getDisabledAgentFlags() {
        if (attachVmArgs != null && attachVmArgs.contains(DISABLE_AGENT_FLAG)) {
            return Collections.singletonList(DISABLE_AGENT_FLAG);
        }
        return Collections.emptyList();
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    @Nullable
    public String getVmId() {
        return vmId;
    }
}
