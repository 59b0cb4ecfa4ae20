/*
 * Holds the settings of one Java installation (home directory, version, vendor, architecture, mode
 * id and JRE flag) and saves and loads them as keys of a configuration element. Setting the vendor
 * or version, reading and copying all call refreshMode. refreshMode looks up the matching version
 * entry in the default vendor registry, which keeps vmInfo and the mode methods in step with those
 * fields. verifyInstall runs a JvmProbe on the home directory, either behind a progress dialog
 * with follow-up messages or, with no parent component, on a background thread with a time limit.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.MessageDialogs;
import com.app.ui.ProgressDialog2;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.jvm.JvmMode;
import com.zendeno.frontend.jvm.JvmVendor;
import com.zendeno.frontend.jvm.JvmVersion;
import com.zendeno.frontend.jvm.VendorRegistry;
import com.zendeno.frontend.jvmsettings.JvmProbe;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jdom.Element;

public class JvmConfig
    extends ConfigNode
    implements Cloneable
{
    /**
     * Ten seconds; the longest wait for the headless probe thread before its process is destroyed.
     */
    private static final int VERIFY_TIMEOUT_MS  = 10000;

    private static final String JAVA_HOME_KEY   = "javaHome";
    private static final String VERSION_KEY     = "version";
    private static final String VENDOR_KEY      = "vendor";
    private static final String ARCH_KEY        = "arch";
    private static final String MODE_ID_KEY     = "modeId";
    private static final String IS_JRE_KEY      = "isJRE";

    private String              javaHome = "";
    private String              version = "";
    private String              vendor = "";
    private String              modeId = "";    // empty sets default
    private String              arch = "";
    private boolean             isJre = false;
    /**
     * Version entry matched by refreshMode; it stays null until a vendor and version are found in
     * the registry, and while null the mode getters return null or an empty list.
     */
    private JvmVersion          vmInfo;

    /**
     * Class objects for the ancestor lookups in verifyInstall, resolved on first use and then
     * reused; being static, they are shared by all instances.
     */
    static Class                baseDialogClass;
    static Class                cascadeFrameClass;

    public String getJavaHome()
    {
        return javaHome;
    }

    public void setJavaHome(String javaHome)
    {
        this.javaHome = javaHome;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
        // Recomputes vmInfo and possibly modeId for the new version.
        refreshMode();
    }

    public String getVendor()
    {
        return vendor;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
        refreshMode();
    }

    public String getArch()
    {
        return arch;
    }

    public void setArch(String arch)
    {
        this.arch = arch;
    }

    public String getModeId()
    {
        return modeId;
    }

    public void setModeId(String modeId)
    {
        this.modeId = modeId;
    }

    public boolean isJre()
    {
        return isJre;
    }

    public void setJre(boolean isJre)
    {
        this.isJre = isJre;
    }

    public boolean isArchSupported()
    {
        // An empty architecture counts as unsupported without asking PlatformInfo.
        if (arch.length() == 0) {
            return false;
        }
        return PlatformInfo.isSupportedArch(arch);
    }

    /**
     * Checks whether the given javaHome is a valid JVM. This method opens and
     * closes a progress dialog. The javaHome field of the object may be modified
     * by this method.
     *
     * @param parent owner of the checking dialog
     * @return true if verification succeeded
     */
    public boolean verifyInstall(JComponent parent)
    {
        boolean            valid = false;

        JvmProbe           probe = new JvmProbe(this);
        // With a parent the check is interactive: the probe may also look in parent directories,
        // and the outcome is reported in message dialogs.
        if (parent != null) {

            probe.setSearchParents(true);
            BaseDialog         owner;
            ProgressDialog2    dlg;

            Class clazz = baseDialogClass;
            if (clazz == null) {
                // Obtains the BaseDialog class through an array type and caches it in the static
                // field.
                clazz = new BaseDialog[0].getClass().getComponentType();
                baseDialogClass = clazz;
            }
            // The progress dialog is owned by the nearest enclosing BaseDialog or, failing that,
            // by the nearest CascadeFrame.
            owner = (BaseDialog) SwingUtilities.getAncestorOfClass(clazz, parent);
            if (owner != null) {
                dlg = new ProgressDialog2(owner, "Please wait", false,
                                          "Checking Java virtual machine", null,
                                          true, probe, null);
            } else {
                clazz = cascadeFrameClass;
                if (clazz == null) {
                    clazz = new CascadeFrame[0].getClass().getComponentType();
                    cascadeFrameClass = clazz;
                }
                CascadeFrame frameOwner
                    = (CascadeFrame) SwingUtilities.getAncestorOfClass(clazz, parent);
                dlg = new ProgressDialog2(frameOwner, "Please wait", false,
                                          "Checking Java virtual machine", null,
                                          true, probe, null);
            }

            // The probe receives the dialog before it is shown, and the results are read once
            // setVisible returns.
            probe.setProgressDialog(dlg);
            dlg.setVisible(true);

            valid = probe.isFound();
            // On cancel the probe's process is destroyed, no message is shown, and valid keeps
            // what isFound reported.
            if (dlg.isCancelled()) {
                probe.destroyProcess();
            } else {
                if (!probe.isFound()) {
                    FrontendUtil.showMessage(parent,
                                                    "The selected directory does not contain a JVM \n"
                                                    + "which is usable by ZendeNo.",
                                                    0);
                } else if (probe.isChecked()) {
                    // A JVM the probe flagged gets a warning naming the stored version and vendor;
                    // answer 1 from the yes/no prompt turns the result into a failure, and any
                    // other answer keeps it.
                    StringBuffer messageBuffer = new StringBuffer();

                    messageBuffer.append("The release \"").append(version)
                            .append("\" by vendor \"").append(vendor)
                            .append("\"\n");
                    messageBuffer.append("has known problems and is unsupported by ")
                            .append("ZendeNo").append(". Profiling with \n");
                    messageBuffer.append("this JVM may be unstable. Please get a newer release of this vendor.\n");
                    messageBuffer.append("Do you want to proceed anyway?");

                    int option = FrontendUtil.askOption2(parent,
                            messageBuffer.toString(),
                            MessageDialogs.YES_NO_OPTIONS,
                            2);
                    if (option == 1) {
                        valid = false;
                    }
                }
            }

            // When the JVM was found one level up, javaHome is replaced by its parent directory,
            // e.g. /opt/jdk/jre becomes /opt/jdk.
            if (valid && probe.isFoundInParent()) {
                setJavaHome(new File(javaHome).getParent());
            }
        } else { // no parent, no GUI
            // Without a parent the probe runs on its own thread; join waits at most
            // VERIFY_TIMEOUT_MS, and an interrupt only ends the wait early.
            Thread probeThread = new Thread(probe);
            probeThread.start();
            try {
                probeThread.join(VERIFY_TIMEOUT_MS);
            } catch (java.lang.InterruptedException interruptedException) {
            }

            // A probe still running after the wait has its process destroyed.
            if (probeThread.isAlive()) {
                probe.destroyProcess();
            }

            // Headless mode accepts only a JVM that was found and not flagged.
            valid = probe.isFound() && !probe.isChecked();
        }

        return valid;
    }

    /**
     * Writes ZendeNo's JvmConfig element
     * @param element ZendeNo's JvmConfig element
     */
    public void writeConfig(Element element)
    {
        // Superclass data is written first; the keys below are the ones readConfig reads back.
        super.writeConfig(element);
        writeString(element, JAVA_HOME_KEY, javaHome);
        writeString(element, VERSION_KEY, version);
        writeString(element, VENDOR_KEY, vendor);
        writeString(element, ARCH_KEY, arch);
        writeString(element, MODE_ID_KEY, modeId);
        writeBoolean(element, IS_JRE_KEY, isJre);
    }

    /**
     * Reads ZendeNo's JvmConfig element
     * @param element ZendeNo's JvmConfig element
     */
    public void readConfig(Element element)
    {
        super.readConfig(element);
        // Each current value is the fallback for a missing key, so an absent key leaves its field
        // unchanged.
        javaHome = readString(element, JAVA_HOME_KEY, javaHome);
        version = readString(element, VERSION_KEY, version);
        vendor = readString(element, VENDOR_KEY, vendor);
        arch = readString(element, ARCH_KEY, arch);
        modeId = readString(element, MODE_ID_KEY, modeId);
        isJre = readBoolean(element, IS_JRE_KEY, isJre);
        // Runs after all fields are loaded so the lookup sees both vendor and version; it may
        // replace the loaded modeId with the fallback mode id when that id selects no mode.
        refreshMode();
    }

    public void copyFrom(JvmConfig other)
    {
        super.copyFrom(other);
        javaHome = other.javaHome;
        version = other.version;
        vendor = other.vendor;
        arch = other.arch;
        modeId = other.modeId;
        isJre = other.isJre;
        // vmInfo is not copied but recomputed from the copied vendor and version.
        refreshMode();
    }

    public void updateName()
    {
        // Only a config still carrying the default name is renamed, so a name the user set
        // survives. E.g. display vendor "V", a JRE and version "1.4.2" give "V JRE 1.4.2"; an
        // empty vendor gives just the version, with no leading space.
        if (getName().equals(getDefaultName())) {
            StringBuffer nameBuffer = new StringBuffer();
            nameBuffer.append(getDisplayVendor());
            if (nameBuffer.length() > 0) {
                nameBuffer.append(' ');
            }
            if (isJre) {
                nameBuffer.append("JRE ");
            }
            nameBuffer.append(version);
            setName(nameBuffer.toString());
        }
    }

    public String getRtJarPath()
    {
        // A JRE home keeps rt.jar in lib, a JDK home in jre/lib, e.g. <home>/jre/lib/rt.jar.
        if (isJre) {
            return new File(javaHome, "lib" + File.separator + "rt.jar").toString();
        } else {
            return new File(javaHome, "jre" + File.separator + "lib"
                            + File.separator + "rt.jar").toString();
        }
    }

    public String getToolsJarPath()
    {
        // Always built under lib, whatever isJre says.
        return new File(javaHome, "lib" + File.separator + "tools.jar")
               .toString();
    }

    /**
     * Determine whether the version, found in the previously specified Java home,
     * has known problems.
     * @return true if the version has known problems or is not listed in the vendor registry
     */
    public boolean isKnownGood()
    {
        VendorRegistry registry = VendorRegistry.getDefault();
        JvmVendor jvmVendor = registry.findVendor(vendor);
        // A vendor missing from the registry, or a version with no matching entry, both yield
        // true.
        if (jvmVendor == null) {
            return true;
        }
        JvmVersion info = jvmVendor.matchVersion(version);
        if (info == null) {
            return true;
        }

        // Otherwise true only when the version string begins with the matched entry's id and that
        // entry reports this version as unsupported.
        return version.startsWith(info.getId()) && info.isUnsupported(version);
    }

    public Object clone()
    {
        Object dup = null;
        try {
            // Shallow copy through the superclass; null is returned if it throws
            // CloneNotSupportedException.
            dup = super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        return dup;
    }

    public JvmMode getModeEntry()
    {
        // No mode can be selected before refreshMode has matched a version.
        if (vmInfo == null) {
            return null;
        }
        return vmInfo.selectMode(this, isJre);
    }

    public void setModeEntry(JvmMode mode)
    {
        if (vmInfo == null) {
            return;
        }

        // mode must be non-null, since its id is read directly.
        String id = mode.getId();
        // store an empty id when the mode equals the fallback mode
        if (id.equals(vmInfo.selectFallbackMode(this, isJre).getId())) {
            id = "";
        }
        modeId = id;
    }

    public List<JvmMode> getModeEntries()
    {
        if (vmInfo == null) {
            // Returns an immutable empty list when no version is matched.
            return Collections.emptyList();
        }
        return vmInfo.getModes(isJre);
    }

    protected String getDefaultName()
    {
        return "New Java VM";
    }

    private void refreshMode()
    {
        VendorRegistry vr = VendorRegistry.getDefault();
        JvmVendor      jvmVendor;

        // An unknown vendor leaves vmInfo and modeId untouched.
        jvmVendor = vr.findVendor(vendor);
        if (jvmVendor != null) {
            vmInfo = jvmVendor.matchVersion(version);

            // When the current modeId selects no mode for this JRE flag, modeId is set to the
            // fallback mode's id.
            if (vmInfo != null && vmInfo.selectMode(this, isJre) == null) {
                modeId = vmInfo.selectFallbackMode(this, isJre).getId();
            }
        }
    }

    private String getDisplayVendor()
    {
        JvmVendor vendorInfo = VendorRegistry.getDefault().findVendor(vendor);
        // Uses the registry display name when it exists and is non-empty, else the raw vendor
        // string.
        if (vendorInfo != null && vendorInfo.getDisplayName().length() > 0) {
            return vendorInfo.getDisplayName();
        }
        return vendor;
    }
}
