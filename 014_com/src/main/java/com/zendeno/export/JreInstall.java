package com.zendeno.export;

import com.zendeno.config.jvm.JvmInfo;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.settings3.Jre;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

/**
 * A JVM configuration of the application settings: a Java VM entry with what the JVM checker found
 * out about it (runtime info, 64-bit and server support) and its mode, which is looked up in the
 * vendor registry by the vendor and version of the JVM.
 */
public class JreInstall extends Jre implements JvmInfo {
    private static final String JAVA_PATH_KEY = "javaPath";
    private static final String RUNTIME_INFO_KEY = "runtimeInfo";
    private static final String SUPPORTS_64_BIT_KEY = "supports64Bit";
    private static final String SUPPORTS_SERVER_KEY = "supportsServer";
    private static final String REMOTE_KEY = "remote";

    private String javaPath = "";
    private String runtimeInfo = "";
    private boolean supports64Bit = false;
    private boolean supportsServer = false;
    private boolean remote = false;

    public String getId() {
        return getKey();
    }

    public String getHome() {
        return getJavaHome();
    }

    public void setHome(String home) {
        setJavaHome(home);
    }

    public String getJavaPath() {
        return javaPath;
    }

    public void setJavaPath(String javaPath) {
        this.javaPath = javaPath;
    }

    public void setRuntimeInfo(String runtimeInfo) {
        this.runtimeInfo = runtimeInfo;
    }

    public boolean is64BitSupported() {
        return supports64Bit;
    }

    public void set64BitSupported(boolean supports64Bit) {
        this.supports64Bit = supports64Bit;
    }

    public boolean isServerSupported() {
        return supportsServer;
    }

    public void setServerSupported(boolean supportsServer) {
        this.supportsServer = supportsServer;
    }

    /**
     * A remote JVM is not on this machine, so its home cannot be looked into.
     */
    public boolean isRemote() {
        return remote;
    }

    /**
     * The JVM runs 64-bit without options when its architecture or runtime info says so.
     */
    public boolean isDefault64Bit() {
        return getArch().contains("64") || runtimeInfo.contains("64-Bit");
    }

    public boolean is64Bit() {
        return isDefault64Bit();
    }

    public String getVendorId() {
        return getVendor();
    }

    /**
     * The class library of the JVM, added to the class and source path of launched sessions.
     */
    public File getProbeFile() {
        return getRtJarFile();
    }

    /**
     * Valid when the home exists, unless the JVM is remote.
     */
    public boolean isValid() {
        return remote || homeExists();
    }

    @Override
    public boolean isAvailable() {
        return isValid();
    }

    @Override
    public String getPath() {
        return getHome();
    }

    @Override
    public String getDescription() {
        return getHome();
    }

    /**
     * The entry of the vendor registry for the vendor and version of this JVM, or null.
     */
    private JvmVersion findJvmVersion() {
        VendorDefinition vendor = VendorRegistry.getInstance().findVendor(getVendorId());
        return vendor != null ? vendor.findVersionOrPrevious(getVersion()) : null;
    }

    public boolean hasKnownModes() {
        return findJvmVersion() != null;
    }

    public List<ModeDefinition> getAvailableModes() {
        JvmVersion version = findJvmVersion();
        return version != null ? version.getModes(isJre()) : Collections.<ModeDefinition>emptyList();
    }

    public ModeDefinition getMode() {
        JvmVersion version = findJvmVersion();
        return version != null ? version.findMode(this, isJre()) : null;
    }

    /**
     * The default mode is stored as an empty mode id.
     */
    public void setMode(ModeDefinition mode) {
        JvmVersion version = findJvmVersion();
        ModeDefinition defaultMode = version != null ? version.getDefaultMode(isJre()) : null;
        setModeId(defaultMode != null && defaultMode.getKey().equals(mode.getKey()) ? "" : mode.getKey());
    }

    /**
     * The mode id names the VM type, for example "classic" or "interpreted".
     */
    public void setVmType(String vmType) {
        setModeId(vmType);
    }

    public boolean supportsClassicVm() {
        for (ModeDefinition mode : getAvailableModes()) {
            if (mode.getKey().equals("classic")) {
                return true;
            }
        }
        return false;
    }

    /**
     * After the vendor, version or JRE flag changed: a mode id that selects no mode of this JVM
     * is cleared, so the default mode is used.
     */
    public void updateModes() {
        JvmVersion version = findJvmVersion();
        if (version != null && !getModeId().isEmpty() && version.findMode(this, isJre()) == null) {
            setModeId("");
        }
    }

    /**
     * True for a release that the vendor registry lists as unsupported.
     */
    public boolean isUnsupported() {
        JvmVersion version = findJvmVersion();
        return version != null && version.isUnsupported(getVersion());
    }

    public void copyFrom(JreInstall other) {
        super.copyFrom(other);
        javaPath = other.javaPath;
        runtimeInfo = other.runtimeInfo;
        supports64Bit = other.supports64Bit;
        supportsServer = other.supportsServer;
        remote = other.remote;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeAttribute(element, JAVA_PATH_KEY, javaPath);
        writeAttribute(element, RUNTIME_INFO_KEY, runtimeInfo);
        writeBoolean(element, SUPPORTS_64_BIT_KEY, supports64Bit);
        writeBoolean(element, SUPPORTS_SERVER_KEY, supportsServer);
        writeBoolean(element, REMOTE_KEY, remote);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        javaPath = readString(element, JAVA_PATH_KEY, javaPath);
        runtimeInfo = readString(element, RUNTIME_INFO_KEY, runtimeInfo);
        supports64Bit = readBoolean(element, SUPPORTS_64_BIT_KEY, supports64Bit);
        supportsServer = readBoolean(element, SUPPORTS_SERVER_KEY, supportsServer);
        remote = readBoolean(element, REMOTE_KEY, remote);
    }
}
