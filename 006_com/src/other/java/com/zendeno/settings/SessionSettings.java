/*
 * Describes one Java VM installation by its home directory, version, vendor, architecture, launch
 * mode id and JRE flag, and persists these as attributes next to the IdentifiedItem data. Setting
 * the vendor or version, and also readFrom and copyFrom, triggers refreshDefinition.
 * refreshDefinition looks up the matching interface type in the InterfaceRegistry by vendor group
 * and version, and that type then supplies the available and selected launch modes. Two instances
 * are equal when their java home paths are equal.
 */
package com.zendeno.settings;

import com.welneria.framework.platform.SystemUtil;
import com.zendeno.session.IdentifiedItem;
import com.zendeno.session.jvm.ArgumentBuilder;
import com.zendeno.session.jvm.InterfaceGroup;
import com.zendeno.session.jvm.InterfaceRegistry;
import com.zendeno.session.jvm.InterfaceType;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

/**
 * The settings for a Java VM.
 */
public class SessionSettings extends IdentifiedItem implements Cloneable {

    private static final String JAVA_HOME = "javaHome";
    private static final String VERSION = "version";
    private static final String VENDOR = "vendor";
    private static final String ARCH = "arch";
    private static final String MODE_ID = "modeId";
    private static final String IS_JRE = "isJRE";

    private String javaHome = "";
    private String version = "";
    private String vendor = "";
    private String modeId = "";
    private String arch = "";

    private boolean jre = false;

    /**
     * Neither writeTo nor readFrom handles these two flags; only copyFrom carries them over.
     */
    private boolean defaultVm = false;
    private boolean hidden = false;

    /**
     * Null until a registry lookup finds both a group for the vendor and a type for the version;
     * while it is null the mode methods return null, an empty list, or change nothing.
     */
    private InterfaceType jvmDefinition;

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
        refreshDefinition();
    }

    public boolean isDefaultVm() {
        return this.defaultVm;
    }

    public void setDefaultVm(boolean defaultVm) {
        this.defaultVm = defaultVm;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Get the vendor of the VM.
     */
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
        refreshDefinition();
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getModeId() {
        return modeId;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public boolean isJre() {
        return jre;
    }

    public void setJre(boolean jre) {
        this.jre = jre;
    }

    public boolean isArchSupported() {
        // An empty architecture counts as unsupported; otherwise the answer comes from
        // SystemUtil.is64BitArch.
        if (arch.length() == 0)
            return false;

        return SystemUtil.is64BitArch(arch);
    }

    @Override
    public void writeTo(Element element) {
        super.writeTo(element);
        writeAttribute(element, JAVA_HOME, javaHome);
        writeAttribute(element, VERSION, version);
        writeAttribute(element, VENDOR, vendor);
        writeAttribute(element, ARCH, arch);
        writeAttribute(element, MODE_ID, modeId);
        writeAttribute(element, IS_JRE, jre);
    }

    @Override
    public void readFrom(Element element) {
        super.readFrom(element);
        javaHome = readAttribute(element, JAVA_HOME, javaHome);
        version = readAttribute(element, VERSION, version);
        vendor = readAttribute(element, VENDOR, vendor);
        arch = readAttribute(element, ARCH, arch);
        modeId = readAttribute(element, MODE_ID, modeId);
        jre = readAttribute(element, IS_JRE, jre);
        // Runs after all fields are read, so the lookup and any mode correction see the stored
        // vendor, version and JRE flag together.
        refreshDefinition();
    }

    public void copyFrom(SessionSettings settings) {
        super.copyFrom(settings);
        javaHome = settings.javaHome;
        version = settings.version;
        vendor = settings.vendor;
        arch = settings.arch;
        modeId = settings.modeId;
        jre = settings.jre;
        defaultVm = settings.defaultVm;
        hidden = settings.hidden;
        refreshDefinition();
    }

    public void updateDisplayName() {
        // Only a name still equal to the default is replaced, so a user-chosen name survives. For
        // example, a vendor whose group display name is V, with jre set and version 1.8.0, gives V
        // JRE 1.8.0. An empty vendor with no group gives just the version, with no leading space.
        if (getName().equals(getDefaultName())) {
            StringBuffer buffer = new StringBuffer();

            buffer.append(getDisplayVendor());
            if (buffer.length() > 0)
                buffer.append(' ');
            if (jre)
                buffer.append("JRE ");

            buffer.append(version);

            setName(buffer.toString());
        }
    }

    public String getRtJarPath() {
        // A JRE home keeps rt.jar under lib, while a JDK home keeps it under jre/lib.
        if (jre)
            return new File(javaHome, "lib" + File.separator + "rt.jar").toString();
        return new File(javaHome, "jre" + File.separator + "lib" + File.separator + "rt.jar").toString();
    }

    public String getToolsJarPath() {
        return new File(javaHome, "lib" + File.separator + "tools.jar").toString();
    }

    public boolean isSupported() {
        // Unknown vendors, and versions the group has no type for, are treated as supported. Only
        // a known type can reject a version; the version must then start with the type's prefix
        // and pass supportsVersion.
        InterfaceGroup group = InterfaceRegistry.getInstance().getGroup(vendor);
        if (group == null)
            return true;

        InterfaceType interfaceType = group.getType(version);
        if (interfaceType == null) {
            return true;
        }

        return version.startsWith(interfaceType.getVersionPrefix()) && interfaceType.supportsVersion(version);
    }

    @Override
    public Object clone() {
        Object obj = null;
        try {
            // Object.clone makes a shallow copy, so the clone shares the jvmDefinition reference
            // with this object.
            obj = super.clone();
        } catch (CloneNotSupportedException ile) {
            // can not occur
        }
        return obj;
    }

    public ArgumentBuilder getSelectedMode() {
        if (jvmDefinition == null)
            return null;

        return jvmDefinition.getMode(this, jre);
    }

    public void setSelectedMode(ArgumentBuilder argumentBuilder) {
        // Without a definition the call leaves modeId unchanged.
        if (jvmDefinition != null) {
            String modeValue = argumentBuilder.getId();
            // the default mode is stored as an empty id
            if (modeValue.equals(jvmDefinition.getDefaultMode(this, jre).getId()))
                modeValue = "";
            modeId = modeValue;
        }
    }

    public List getAvailableModes() {
        if (jvmDefinition == null)
            return Collections.emptyList();
        return jvmDefinition.getModes(jre);
    }

    @Override
    protected String getDefaultName() {
        return "New Java VM";
    }

    private void refreshDefinition() {
        InterfaceGroup group = InterfaceRegistry.getInstance().getGroup(vendor);
        if (group != null) {
            jvmDefinition = group.getType(version);
            // If the stored mode id matches no mode of the found type, it is reset to that type's
            // default mode id. A vendor with no group leaves jvmDefinition as it was.
            if (jvmDefinition != null && jvmDefinition.getMode(this, jre) == null)
                modeId = jvmDefinition.getDefaultMode(this, jre).getId();
        }
    }

    private String getDisplayVendor() {
        InterfaceGroup group = InterfaceRegistry.getInstance().getGroup(vendor);
        // Falls back to the raw vendor string when there is no group or its display name is empty.
        if (group != null && group.getDisplayName().length() > 0)
            return group.getDisplayName();
        else
            return vendor;
    }

    public boolean isModernJvm() {
        // The 1.6.0_1 prefix matches 1.6.0_1 itself and updates such as 1.6.0_10 through 1.6.0_19.
        // For example, 1.6.0_07 is not modern by version but 1.6.0_12 is.
        return version.startsWith("1.6.0_1")
                || isJava7OrLater()
                || SystemUtil.isMacOs105();
    }

    private boolean isJava7OrLater() {
        // Any version without one of the five listed prefixes counts, including 1.7 and 1.8
        // strings and also an empty version.
        return !version.startsWith("1.6")
                && !version.startsWith("1.5")
                && !version.startsWith("1.4")
                && !version.startsWith("1.3")
                && !version.startsWith("1.2");
    }

    public boolean isOracleJvm() {
        return (vendor.startsWith("Oracle")
                || vendor.startsWith("Sun"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionSettings that = (SessionSettings) o;

        // Only javaHome decides equality, and hashCode hashes the same field, keeping the two
        // consistent; name, version and every other field are ignored.
        if (javaHome != null ? !javaHome.equals(that.javaHome) : that.javaHome != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return javaHome != null ? javaHome.hashCode() : 0;
    }

}
