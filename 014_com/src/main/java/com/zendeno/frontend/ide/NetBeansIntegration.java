/*
 * Installs the profiler plugin into three IDE release lines by staging a bundled NBM file for the
 * IDE's own updater rather than unpacking it. setParent orders the work: confirm the IDE is not
 * running, select and register the config directory, and delete old copies of the module jar. It
 * then writes properties into that directory and copies the NBM into update/download, together
 * with an install_later.xml built from the NBM's manifest. The settings object from createSettings
 * supplies the target and install directories used throughout.
 */
package com.zendeno.frontend.ide;

import com.install4j.api.Util;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.zendeno.attach.AttachPaths;
import com.zendeno.export.IdeIntegration;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.fileio.ConfigFileHelper;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

public class NetBeansIntegration extends AbstractIdeIntegration {
    public static final int PRODUCT_NB6 = 1;
    public static final int PRODUCT_NB7 = 2;
    public static final int PRODUCT_NB8 = 3;

    /**
     * One NBM and one module jar serve all three product codes.
     */
    private static final String NBM_ARCHIVE = "netbeans6-zendeno.nbm";
    private static final String MODULE_JAR = "com-zendeno-integrations-netbeans.jar";

    public NetBeansIntegration(int productCode) {
        super(productCode);
    }

    @Override
    protected String getDirectoryLabel() {
        return "config directory (.netbeans/version)";
    }

    /**
     * For the newer codes the per-user base is the roaming application-data folder on Windows,
     * ~/Library/Application Support on macOS and the home directory elsewhere. The IDE's folder
     * under that base is used when it exists, otherwise ~/.netbeans. Example: on Linux with no
     * such folder in the home directory the result is ~/.netbeans, and the oldest code always gets
     * ~/.netbeans.
     */
    @Override
    protected File getDefaultDirectory() {
        switch (productCode) {
            case PRODUCT_NB6:
                return new File(System.getProperty("user.home"), ".netbeans");
            case PRODUCT_NB7:
            case PRODUCT_NB8:
                File baseDir;
                if (Util.isWindows()) {
                    // Setting the system property ejt.noNativeLibs to true skips the native folder
                    // lookup and assumes AppData/Roaming under the home directory.
                    if (Boolean.getBoolean("ejt.noNativeLibs")) {
                        baseDir = new File(System.getProperty("user.home"), "AppData/Roaming");
                    } else {
                        baseDir = WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, false);
                    }
                } else if (Util.isMacOS()) {
                    baseDir = new File(System.getProperty("user.home"), "Library/Application Support");
                } else {
                    baseDir = new File(System.getProperty("user.home"));
                }
                File netBeansDir = new File(baseDir, "NetBeans");
                if (netBeansDir.exists()) {
                    return netBeansDir;
                } else {
                    return new File(System.getProperty("user.home"), ".netbeans");
                }
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected File getRememberedDirectory() {
        return null;
    }

    @Override
    public void setParent(Component c) {
        super.setParent(c);
        if (!confirmNotRunning()) return;
        if (!selectAndRegister()) return;
        // getPreferences reports undeletable jars but does not stop the chain; only a failed
        // properties write or an earlier check ends it before the NBM is staged.
        getPreferences();
        if (!getExecutablePath()) return;
        registerNbmUpdate();
    }

    /**
     * Passes one shared list to removeFile for the target's modules directory and for modules
     * under each install-directory entry whose name starts with ide. It then hands that list to
     * reportUndeletable, so all failures are reported together.
     */
    private void getPreferences() {
        List<File> undeletable = new ArrayList<File>();
        collectModuleJars(new File(settings.getTargetDir(), "modules"), undeletable);
        String userDir = settings.getInstallDir();
        if (userDir != null) {
            File f = new File(userDir);
            String[] dirs = f.list();
            if (dirs != null) {
                for (String dir : dirs) {
                    if (dir.startsWith("ide")) {
                        // Example: an entry named ide12 gives <installDir>/ide12/modules.
                        collectModuleJars(new File(userDir, dir + File.separator + "modules"),
                                undeletable);
                    }
                }
            }
        }
        reportUndeletable(undeletable);
    }

    private void collectModuleJars(File module, List<File> undeletable) {
        removeFile(module, MODULE_JAR, undeletable);
    }

    @Override
    protected String getVersionName() {
        switch (productCode) {
            case PRODUCT_NB6:
                return "NetBeans 6.x";
            case PRODUCT_NB7:
                return "NetBeans 7.x";
            case PRODUCT_NB8:
                return "NetBeans 8.x";
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getProductName() {
        return "NetBeans";
    }

    @Override
    protected IdeIntegration createSettings() {
        return ProfilerConfig.getInstance().getSettingsStore().getNetBeansConfig();
    }

    /**
     * Writes properties into the target directory itself and returns whether that succeeded.
     */
    private boolean getExecutablePath() {
        return writeProperties(new File(settings.getTargetDir()));
    }

    /**
     * Copies the NBM into update/download under the target directory, creating that directory if
     * needed. It then records the module jar location as installed and writes install_later.xml
     * from the NBM's manifest. An IOException from copying or recording lands in one handler whose
     * message names the copy.
     */
    private void registerNbmUpdate() {
        File installationDir = new File(settings.getTargetDir());
        File updateDir = new File(installationDir, "update" + File.separator + "download");
        if (!updateDir.exists()) {
            createDirectories(updateDir);
        }
        // Checked again because the create call may not have succeeded; existence is the only
        // failure signal used.
        if (!updateDir.exists()) {
            DialogUtil.showMessage(parentComponent, "IDE integration failed",
                    "Cannot create update directory\n" + updateDir.toString(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        String nbmName = getNbmName();
        File nbm = new File(AttachPaths.getIntegrationsDir(), nbmName);
        File nbmTarget = new File(updateDir, nbmName);
        try {
            copyFile(nbm, nbmTarget);
            File ideModuleDir = new File(installationDir, "modules");
            // Recorded before the manifest is read, so a later manifest failure leaves the jar
            // recorded and the NBM copied without an install_later.xml.
            recordInstalled(new File(ideModuleDir, getModuleJarName()));
            Properties manifest = readNbmManifest(nbm);
            if (manifest == null) {
                return;
            }
            if (writeInstallLaterXml(updateDir, manifest, nbmTarget)) {
                DialogUtil.showMessage(parentComponent, "IDE integration succeeded",
                        "The plugin installation was completed successfully.\nThe plugin will be installed the next time you start " + getProductName(),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parentComponent, "IDE integration failed",
                    "Cannot copy file\n" + nbm + "\nto " + nbmTarget,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds an installed_modules root holding one module element. Codename, name and
     * specification version come from the manifest attributes, while nbm_name and size come from
     * the copied file; for example, a 40000-byte copy gives size "40000". The helper's result
     * decides whether the success dialog is shown.
     */
    private boolean writeInstallLaterXml(File updateDir, Properties manifest, File nbmFile) {
        Element root = new Element("installed_modules");
        Element moduleElement = new Element("module");
        moduleElement.setAttribute("codename", manifest.getProperty("OpenIDE-Module"));
        moduleElement.setAttribute("name", manifest.getProperty("OpenIDE-Module-Name"));
        moduleElement.setAttribute("nbm_name", nbmFile.getName());
        moduleElement.setAttribute("size", String.valueOf(nbmFile.length()));
        moduleElement.setAttribute("specification_version",
                manifest.getProperty("OpenIDE-Module-Specification-Version"));
        root.addContent(moduleElement);
        Document doc = new Document(root);
        return ConfigFileHelper.writeXml(new File(updateDir, "install_later.xml"), doc, parentComponent);
    }

    private String getNbmName() {
        switch (productCode) {
            case PRODUCT_NB6:
            case PRODUCT_NB7:
            case PRODUCT_NB8:
                return NBM_ARCHIVE;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private String getModuleJarName() {
        switch (productCode) {
            case PRODUCT_NB6:
            case PRODUCT_NB7:
            case PRODUCT_NB8:
                return MODULE_JAR;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    /**
     * Opens the NBM as a zip, parses Info/info.xml and copies every attribute of the root's
     * manifest child into a Properties object keyed by attribute name. Returns null when the
     * entry, the parsed document or the manifest child is missing, or on IOException; every case
     * except a null parse result shows its own dialog here.
     */
    private Properties readNbmManifest(File nbm) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(nbm);
            ZipEntry infoXmlEntry = zip.getEntry("Info/info.xml");
            if (infoXmlEntry == null) {
                DialogUtil.showMessage(parentComponent, "IDE integration failed",
                        "Cannot fine manifest in NBM file",
                        JOptionPane.ERROR_MESSAGE);
                return null;
            }
            Document doc = ConfigFileHelper.parseXml(zip.getInputStream(infoXmlEntry), infoXmlEntry.getName(),
                    parentComponent);
            if (doc == null) {
                return null;
            }
            Element manifestElement = doc.getRootElement().getChild("manifest");
            if (manifestElement == null) {
                DialogUtil.showMessage(parentComponent, "IDE integration failed",
                        "Manifest in NBM file is invalid.",
                        JOptionPane.ERROR_MESSAGE);
                return null;
            }
            Properties manifest = new Properties();
            //noinspection unchecked
            for (Attribute A : (List<Attribute>) manifestElement.getAttributes()) {
                manifest.put(A.getName(), A.getValue());
            }
            return manifest;
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parentComponent, "IDE integration failed",
                    "Cannot read NBM file\n" + nbm,
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // Closing in finally also covers the early null returns; a failure while closing is
            // ignored.
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
}
