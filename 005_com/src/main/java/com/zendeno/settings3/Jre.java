/*
 * Describes one Java runtime installation: home, version, vendor, architecture, mode id and
 * whether the home is a bare JRE, plus an in-memory selection flag. readSettings and writeSettings
 * persist every field except the selection flag, while copyFrom copies all of them, including
 * selection. Equality and hashing depend only on the home path. updateName derives a display name
 * from vendor and version, and getRtJarFile locates rt.jar differently for the JRE and JDK
 * layouts.
 */
package com.zendeno.settings3;

import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings.IdentifiedItem;

import java.io.File;
import java.util.Objects;

import org.jdom2.Element;

public class Jre extends IdentifiedItem implements Cloneable {
    private static final String JAVA_HOME_KEY = "javaHome";
    private static final String VERSION_KEY = "version";
    private static final String VENDOR_KEY = "vendor";
    private static final String ARCH_KEY = "arch";
    private static final String MODE_ID_KEY = "modeId";
    private static final String IS_JRE_KEY = "isJRE";
    private static final String DEFAULT_TEXT_1 = "";
    private static final String DEFAULT_TEXT_2 = "";
    private static final String DEFAULT_TEXT_3 = "";
    private static final String DEFAULT_TEXT_4 = "";
    private static final String DEFAULT_TEXT_5 = "";
    private static final boolean DEFAULT_FLAG = false;
    private String javaHome = "";
    private String version = "";
    private String vendor = "";
    private String arch = "";
    private String modeId = "";
    private boolean isJre = false;
    /**
     * Not among the persisted attributes, so it is false on an instance rebuilt from XML; copyFrom
     * carries it over.
     */
    private boolean selected = false;
    public Jre() {
    }
    public String getJavaHome() {
        return this.javaHome;
    }
    /**
     * Unlike JdkInfo, these setters assign directly and raise no change notification.
     */
    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }
    public String getVersion() {
        return this.version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public boolean isSelected() {
        return this.selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    public String getVendor() {
        return this.vendor;
    }
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
    public String getArch() {
        return this.arch;
    }
    public void setArch(String arch) {
        this.arch = arch;
    }
    public String getModeId() {
        return this.modeId;
    }
    public void setModeId(String modeId) {
        this.modeId = modeId;
    }
    public boolean isJre() {
        return this.isJre;
    }
    public void setJre(boolean isJre) {
        this.isJre = isJre;
    }
    public boolean hasValidArch() {
        // An empty arch is rejected here without consulting SystemEnvironment.
        if (this.arch.length() == 0) {
            return false;
        }
        return SystemEnvironment.isKnownArch(this.arch);
    }
    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        this.writeAttributeIfChanged(element, JAVA_HOME_KEY, this.javaHome, "");
        this.writeAttributeIfChanged(element, VERSION_KEY, this.version, "");
        this.writeAttributeIfChanged(element, VENDOR_KEY, this.vendor, "");
        this.writeAttributeIfChanged(element, ARCH_KEY, this.arch, "");
        this.writeAttributeIfChanged(element, MODE_ID_KEY, this.modeId, "");
        this.writeBooleanIfChanged(element, IS_JRE_KEY, this.isJre, false);
    }
    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        this.javaHome = this.readString(element, JAVA_HOME_KEY, this.javaHome);
        this.version = this.readString(element, VERSION_KEY, this.version);
        this.vendor = this.readString(element, VENDOR_KEY, this.vendor);
        this.arch = this.readString(element, ARCH_KEY, this.arch);
        this.modeId = this.readString(element, MODE_ID_KEY, this.modeId);
        this.isJre = this.readBoolean(element, IS_JRE_KEY, this.isJre);
    }
    public void copyFrom(Jre jre) {
        super.copyFrom(jre);
        this.javaHome = jre.javaHome;
        this.version = jre.version;
        this.vendor = jre.vendor;
        this.arch = jre.arch;
        this.modeId = jre.modeId;
        this.isJre = jre.isJre;
        this.selected = jre.selected;
    }
    public void updateName() {
        // Renames only while the name still equals the default New Java VM, so a name the user
        // changed is kept. Example: vendor Foo, isJre true and version 1.8 give Foo JRE 1.8. An
        // empty vendor, not a JRE, with version 17 gives 17, with no leading space, because the
        // space follows only a non-empty vendor.
        if (this.getName().equals(this.defaultName())) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.vendor);
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (this.isJre) {
                sb.append("JRE ");
            }
            sb.append(this.version);
            this.setName(sb.toString());
        }
    }
    public File getRtJarFile() {
        // A JRE home keeps rt.jar at lib/rt.jar, while a JDK home nests it under jre/lib/rt.jar;
        // the path is built without checking that the file exists.
        if (this.isJre) {
            return new File(this.javaHome, "lib" + File.separator + "rt.jar");
        }
        return new File(this.javaHome, "jre" + File.separator + "lib" + File.separator + "rt.jar");
    }
    @Override
    public Object clone() {
        Object clone = null;
        try {
            // If super.clone throws CloneNotSupportedException, the exception is swallowed and
            // null is returned.
            clone = super.clone();
        }
        catch (CloneNotSupportedException ex) {}
        return clone;
    }
    @Override
    protected String defaultName() {
        return "New Java VM";
    }
    public boolean hasModernVersion() {
        // Treats any non-empty version not starting with 1. as modern: 1.8.0 gives false, 11.0.2
        // and 17 give true, and null or empty gives false.
        return this.version != null && !this.version.isEmpty() && !this.version.startsWith("1.");
    }
    public boolean isOracleVendor() {
        // A case-sensitive prefix test, so a vendor written as oracle in lowercase does not match.
        return this.vendor.startsWith("Oracle") || this.vendor.startsWith("Sun");
    }
    public boolean homeExists() {
        return new File(this.getJavaHome()).exists();
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        Jre jre = (Jre)o;
        // Only javaHome decides equality, so two runtimes with the same home but different
        // versions or names are equal. hashCode uses the same field to stay consistent, with a
        // null home hashing to 0.
        if (!Objects.equals(this.javaHome, jre.javaHome)) {
            return false;
        }
        return true;
    }
    @Override
    public int hashCode() {
        return (this.javaHome != null) ? this.javaHome.hashCode() : 0;
    }
}
