/*
 * Keeps facts about a target JVM: java home, vm info, Java version and major version, whether the
 * vendor is Oracle, bitness, and which dynamic agent loading flags it was started with. It can be
 * built from a ProcessEnvironment or from a saved XML element, and refresh can later overwrite its
 * values from system properties and attach options. saveTo writes the attributes the XML
 * constructor reads back, while attachId and complete are not saved. Accessors for fields that
 * refresh changes are synchronized. isJvm64Bit and getAttachId read final fields without locking.
 */
package com.zendeno.attach.elevated;

import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.process.ProcessEnvironment;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nullable;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class JvmInfo implements Serializable {
    /**
     * Read once when the class loads. When true, the constructor asks the ProcessEnvironment to
     * log its debug info.
     */
    private static final boolean debugEnabled = Boolean.getBoolean("zendeno.debugJvmStat");

    private static final String vmArgsProperty = "java.rt.vmArgs";
    private static final String dynamicLoadingOff = "-XX:-EnableDynamicAgentLoading";
    /**
     * The order of this list sets the order of flags in the filtered string: the off flag first,
     * then the on flag.
     */
    private static final List<String> dynamicLoadingFlags = Arrays.asList(dynamicLoadingOff, "-XX:+EnableDynamicAgentLoading");

    private final String attachId;
    private final boolean is64Bit;
    private boolean oracle;
    private int javaMajorVersion;

    private boolean complete;
    private String javaHome;
    private String javaVmInfo;
    private String vmArgs;
    private String javaVersion;

    public JvmInfo(ProcessEnvironment source) {
        if (debugEnabled) {
            source.logDebugInfo();
        }

        attachId = source.getAttachId();
        javaHome = source.getJavaHome();
        javaVmInfo = source.getProperty("java.property.java.vm.info");
        vmArgs = filterVmArgs(source.getProperty(vmArgsProperty));
        // Example: a javaHome of "/opt/jdk8" that has a "jre" subdirectory becomes
        // "/opt/jdk8/jre". A home without one is kept as it is.
        if (new File(javaHome, "jre").exists()) {
            javaHome += File.separator + "jre";
        }
        parseVersion(source.getProperty("java.property.java.version"));

        String vmVendor = source.getProperty("java.property.java.vm.vendor");
        // The vendor test is a case-insensitive substring match. A missing vendor property counts
        // as not Oracle.
        oracle = vmVendor != null && vmVendor.toLowerCase().contains("oracle");
        is64Bit = source.is64Bit();
        complete = source.isComplete();
    }

    public JvmInfo(IXMLElement element) {
        // Entries loaded from XML carry no attach id and count as complete at once. Missing
        // boolean attributes default to false.
        attachId = null;
        oracle = Boolean.parseBoolean(element.getAttribute(oracleKey, String.valueOf(false)));
        is64Bit = Boolean.parseBoolean(element.getAttribute(is64BitKey, String.valueOf(false)));
        javaHome = element.getAttribute(javaHomeKey, null);
        javaVmInfo = element.getAttribute(javaVmInfoKey, null);
        vmArgs = element.getAttribute(attachVmArgsKey, null);
        parseVersion(element.getAttribute(javaVersionKey, null));
        complete = true;
    }

    /**
     * Overwrites every field taken from the target except is64Bit and attachId, and marks the info
     * complete. vmArgs is filtered from attachOptions instead of the vmArgs property.
     */
    public synchronized void refresh(Properties properties, String attachOptions) {
        javaHome = properties.getProperty("java.home");
        javaVmInfo = properties.getProperty("java.vm.info");
        vmArgs = filterVmArgs(attachOptions);
        if (new File(javaHome, "jre").exists()) {
            javaHome += File.separator + "jre";
        }
        parseVersion(properties.getProperty("java.version"));

        String vmVendor = properties.getProperty("java.vm.vendor");
        oracle = vmVendor != null && vmVendor.toLowerCase().contains("oracle");
        complete = true;
    }
    
    /**
     * Examples: "1.8.0_292" loses "1." and is cut at '.' to give 8; "11.0.2" gives 11; "17-ea" is
     * cut at '-' to give 17. A text that still fails to parse sets 0. A null version stores null
     * but leaves the earlier major version unchanged.
     */
    private void parseVersion(String javaVersion) {
        this.javaVersion = javaVersion;
        if (this.javaVersion != null) {
                int pos;
                String versionOnly = this.javaVersion;
                if (versionOnly.startsWith("1.")) {
                        versionOnly = this.javaVersion.substring(2);
                }
                if ((pos = versionOnly.indexOf('.')) > -1) {
                        versionOnly = versionOnly.substring(0, pos);
                }
                if ((pos = versionOnly.indexOf('-')) > -1) {
                        versionOnly = versionOnly.substring(0, pos); // cut off something like -ea
                }
                try {
                        javaMajorVersion = Integer.parseInt(versionOnly);
                }
                catch (NumberFormatException e) {
                        javaMajorVersion = 0;
                }
        }
    }

    public void saveTo(XMLElement element) {
        AgentHandle.writeAttribute(element, javaHomeKey, javaHome);
        AgentHandle.writeAttribute(element, javaVmInfoKey, javaVmInfo);
        AgentHandle.writeAttribute(element, attachVmArgsKey, vmArgs);
        element.setAttribute(is64BitKey, String.valueOf(is64Bit));
        element.setAttribute(oracleKey, String.valueOf(oracle));
        AgentHandle.writeAttribute(element, javaVersionKey, javaVersion);
    }

    // keeps only the dynamic agent loading flags
    private static String filterVmArgs(String vmArgs) {
        // Flags are found by substring test. Example: "-Xmx1g -XX:-EnableDynamicAgentLoading"
        // becomes "-XX:-EnableDynamicAgentLoading". Null input, or input without either flag,
        // gives null rather than an empty string.
        if (vmArgs != null) {
            StringBuilder builder = new StringBuilder();
            for (String flag : dynamicLoadingFlags) {
                if (vmArgs.contains(flag)) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(flag);
                }
            }
            if (builder.length() > 0) {
                return builder.toString();
            }
        }
        return null;
    }

    public synchronized boolean hasSharedArchive() {
        return javaVmInfo != null && javaVmInfo.contains("sharing");
    }

    public synchronized boolean hasLegacySharedArchive() {
        // A major version of 0, as set when parsing fails, also counts as below 12. A sharing VM
        // with an unparsable version therefore reports a legacy archive.
        return hasSharedArchive() && javaMajorVersion < 12;
    }

    public synchronized String getJavaHome() {
        return javaHome;
    }

    public boolean isJvm64Bit() {
        return is64Bit;
    }

    public synchronized int getJavaMajorVersion() {
                return javaMajorVersion;
        }

    public synchronized boolean isOracle() {
        return oracle;
    }

    public synchronized List<String> getDynamicLoadingArgs() {
        // Only the off flag is reported. A stored "+EnableDynamicAgentLoading" gives an empty
        // list.
        boolean hasDynamicLoadingOff = vmArgs != null && vmArgs.contains(dynamicLoadingOff);
        return hasDynamicLoadingOff ? Collections.singletonList(dynamicLoadingOff) : Collections.emptyList();
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    /**
     * These attribute names are shared by saveTo and the XML constructor, so changing one changes
     * both the written and the read format.
     */
    private static final String javaHomeKey = "javaHome";
    private static final String javaVmInfoKey = "javaVmInfo";
    private static final String attachVmArgsKey = "attachVmArgs";
    private static final String is64BitKey = "is64Bit";
    private static final String oracleKey = "oracle";
    private static final String javaVersionKey = "javaVersion";

    /**
     * Null for instances built from XML; otherwise the value the ProcessEnvironment reported.
     */
    @Nullable
    public String getAttachId() {
        return attachId;
    }
}
