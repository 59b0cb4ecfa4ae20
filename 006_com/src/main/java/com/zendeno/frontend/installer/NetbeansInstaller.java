/*
 * Installs the Netbeans integration by staging an NBM module in the config directory's
 * update/download folder, together with an install_later.xml entry describing it. attach runs the
 * inherited checks and directory choice. getSystemPreferences then deletes old module jars from
 * the target and install trees, and getUserPreferences writes properties into the target
 * directory. Finally installNbmModule copies the NBM, records the module jar path, reads the
 * module manifest from the NBM and writes the XML from it. A failing property write or staging
 * step ends the flow with a message; the result of the cleanup is not checked.
 */
package com.zendeno.frontend.installer;

import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.agent.FileHelper;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.IdeConfig;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

public class NetbeansInstaller extends IntegrationInstaller {
    /**
     * Both codes use the same NBM and module jar names and differ only in default directory and
     * display name; the constructor does not validate the code, so an unknown one fails only when
     * a switch below runs.
     */
    public static final int NETBEANS6 = 1;
    public static final int NETBEANS7 = 2;

    private static final String NBM_FILE = "netbeans6-zendeno.nbm";
    private static final String MODULE_JAR_FILE = "com-zendeno-integrations-netbeans.jar";

    public NetbeansInstaller(int productCode) {
        super(productCode);
    }

    @Override
    protected String getInstallDirLabel() {
        return "config directory (.netbeans/version)";
    }

    @Override
    protected File getDefaultDirectory() {
        switch (productCode) {
            case NETBEANS6:
                return new File(System.getProperty("user.home"), ".netbeans");
            case NETBEANS7:
                File appData;
                // Boolean.getBoolean is true only when the system property ejt.noNativeLibs equals
                // "true" (ignoring case); the Roaming path is then built under the user home
                // instead of asking the native Windows API for APPDATA.
                if (Boolean.getBoolean("ejt.noNativeLibs")) {
                    appData = new File(System.getProperty("user.home"), "AppData/Roaming");
                } else {
                    appData = WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, false);
                }
                File newConfigDir = new File(appData, "Netbeans");
                // Prefers APPDATA/Netbeans when it exists and otherwise falls back to ~/.netbeans,
                // the same location NETBEANS6 uses.
                if (newConfigDir.exists()) return newConfigDir;
                else return new File(System.getProperty("user.home"), ".netbeans");
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected File getStoredDirectory() {
        return null;
    }

    @Override
    public void attach(Component parent) {
        super.attach(parent);

        if (!confirmProcessClosed()) return;

        if (!chooseInstallDirectory()) return;

        // Cleanup returns nothing, so leftover old jars are reported but do not stop the install;
        // a failed property write does stop it.
        getSystemPreferences();

        if (!getUserPreferences()) return;

        installNbmModule();
    }

    private void getSystemPreferences() {
        List recursiveCopies = new ArrayList();
        collectModuleJars(new File(settings.getTargetDir(), "modules"), recursiveCopies);

        String installDir = settings.getInstallDir();
        if (installDir != null) {
            // Looks for old jars in each entry of the install directory whose name starts with
            // "ide", for example installDir/ide12/modules.
            String[] versionDirs = new File(installDir).list();
            if (versionDirs != null) {
                for (String versionDirName : versionDirs) {
                    if (versionDirName.startsWith("ide")) {
                        collectModuleJars(new File(installDir, versionDirName + File.separator + "modules"), recursiveCopies);
                    }
                }
            }
        }

        reportUndeletedFiles(recursiveCopies);
    }

    /**
     * Only the single module jar name is removed from each modules directory, through the
     * inherited delete-or-record helper.
     */
    private void collectModuleJars(File dir, List recursiveCopies) {
        deleteNamedOrRecord(dir, MODULE_JAR_FILE, recursiveCopies);
    }

    @Override
    protected String getProductDisplayName() {
        switch (productCode) {
            case NETBEANS6:
                return "Netbeans 6.x";
            case NETBEANS7:
                return "Netbeans 7.x";
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getProductName() {
        return "Netbeans";
    }

    @Override
    protected IdeConfig getSettings() {
        return ConfigStore.getInstance().getOptionsStore().getNetbeansConfig();
    }

    private boolean getUserPreferences() {
        // Properties go into the chosen target directory itself, not into its modules folder.
        return writeProperties(new File(settings.getTargetDir()));
    }

    private void installNbmModule() {
        File targetDir = new File(settings.getTargetDir());
        // The staging folder sits under the target directory, for example
        // ~/.netbeans/7.0/update/download.
        File updateDir = new File(targetDir, "update" + File.separator + "download");
        if (!updateDir.exists()) {
            createDirectories(updateDir);
        }
        // Existence is checked again because the result of createDirectories is not used, so this
        // test is the only sign that the folder could be made.
        if (!updateDir.exists()) {
            FrontendUtil.showMessage(parent, "Cannot create update directory\n" + updateDir.toString(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String nbmFileName = getNbmFileName();
        File nbmFile = new File(FrontendApplication.getInstance().getIntegrationsDir(), nbmFileName);
        File targetNbmFile = new File(updateDir, nbmFileName);
        try {
            copyFile(nbmFile, targetNbmFile);
            File modulesDir = new File(targetDir, "modules");
            // Records the jar path under modules as installed, although at this point only the NBM
            // has been copied into the staging folder.
            recordInstalledFile(new File(modulesDir, getModuleJarName()));
            // The manifest is read from the source NBM, which has the same content as the copy
            // just made; a null result has already shown its own message.
            Properties manifest = readNbmManifest(nbmFile);
            if (manifest == null) return;

            if (!writeInstallLaterXml(updateDir, manifest, targetNbmFile)) return;

            // The html wrapper lets the dialog show the line break.
            FrontendUtil.showMessage(parent, "<html>The plugin installation was completed successfully.<br>" +
                    "The plugin will be installed the next time you start " + getProductName(),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e1) {
            e1.printStackTrace();
            FrontendUtil.showMessage(parent, "Cannot copy file\n" + nbmFile + "\nto " + targetNbmFile,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds an installed_modules root with one module element whose codename, name and
     * specification version come from the manifest attributes, and whose size is the staged NBM's
     * length in bytes.
     */
    private boolean writeInstallLaterXml(File updateDir, Properties manifest, File targetNbmFile) {
        Element rootElement = new Element("installed_modules");
        Element moduleElement = new Element("module");
        moduleElement.setAttribute("codename", manifest.getProperty("OpenIDE-Module"));
        moduleElement.setAttribute("name", manifest.getProperty("OpenIDE-Module-Name"));
        moduleElement.setAttribute("nbm_name", targetNbmFile.getName());
        moduleElement.setAttribute("size", String.valueOf(targetNbmFile.length()));
        moduleElement.setAttribute("specification_version", manifest.getProperty("OpenIDE-Module-Specification-Version"));
        rootElement.addContent(moduleElement);
        Document document = new Document(rootElement);

        // Returns whatever FileHelper.writeXml reports, so a false result skips the success
        // message in installNbmModule.
        return FileHelper.writeXml(new File(updateDir, "install_later.xml"), document, parent);
    }

    private String getNbmFileName() {
        switch (productCode) {
            case NETBEANS6:
            case NETBEANS7:
                return NBM_FILE;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private String getModuleJarName() {
        switch (productCode) {
            case NETBEANS6:
            case NETBEANS7:
                return MODULE_JAR_FILE;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    /**
     * Opens the NBM as a zip, parses Info/info.xml, takes the manifest child of the root element
     * and copies each of its attributes into a Properties object. Every failure shows a message
     * and returns null, and the finally block closes the zip on all paths, ignoring errors from
     * close.
     */
    private Properties readNbmManifest(File nbmFile) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(nbmFile);
            ZipEntry zipEntry = zipFile.getEntry("Info/info.xml");
            if (zipEntry == null) {
                FrontendUtil.showMessage(parent, "Cannot fine manifest in NBM file",
                        JOptionPane.ERROR_MESSAGE);
                return null;
            }

            Document document = FileHelper.parseXml(zipFile.getInputStream(zipEntry), zipEntry.getName(), parent);
            // A null document means the parse failed inside FileHelper, so this method shows no
            // message of its own.
            if (document == null) return null;

            Element manifest = document.getRootElement().getChild("manifest");
            if (manifest == null) {
                FrontendUtil.showMessage(parent, "Manifest in NBM file is invalid.",
                        JOptionPane.ERROR_MESSAGE);
                return null;
            }

            Properties manifestProps = new Properties();
            // getAttributes is used through a raw Iterator, which is why each element is cast to
            // Attribute.
            for (Iterator it = manifest.getAttributes().iterator(); it.hasNext();) {
                Attribute attribute = (Attribute) it.next();
                manifestProps.put(attribute.getName(), attribute.getValue());
            }
            return manifestProps;
        } catch (IOException e) {
            e.printStackTrace();
            FrontendUtil.showMessage(parent, "Cannot read NBM file\n" + nbmFile,
                    JOptionPane.ERROR_MESSAGE);
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }
}
