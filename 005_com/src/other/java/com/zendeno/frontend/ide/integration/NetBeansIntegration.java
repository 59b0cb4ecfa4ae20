/*
 * Installs the NetBeans module into a user configuration directory rather than into an IDE
 * installation. install() asks the user to close the IDE and has the user choose the directory,
 * removes the module jar left in its modules folder and writes the properties file there. It then
 * copies the .nbm archive into update/download together with an install_later.xml built from the
 * archive's Info/info.xml manifest. getPreviousInstallDir always returns null, so the chooser
 * opens at the per-OS default directory instead of the last target.
 */
package com.zendeno.frontend.ide.integration;

import com.install4j.api.Util;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.agent.FileHelper;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.IdeIntegration;

import javax.swing.JOptionPane;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

public class NetBeansIntegration extends IdeIntegrationInstaller {
    /**
     * The getters switch on this code and throw for any other value; the constructor itself does
     * not check it.
     */
    public final static int NETBEANS_CODE = 1;

    private final static String MODULE_FILE_NAME = "netbeans6-zendeno.nbm";

    /**
     * The jar name deleted from modules before an install and recorded there after the module is
     * copied.
     */
    private static final String JAR_NAME = "com-zendeno-integrations-netbeans.jar";

    public NetBeansIntegration(int productCode) {
        super(productCode);
    }

    @Override
    protected String getInstallLocationLabel() {
        return "config directory (.netbeans/version)";
    }

    @Override
    protected File getDefaultDirectory() {
        switch (productCode) {
            case NETBEANS_CODE:
                File profileDir;
                if (Util.isWindows()) {
                    if (Boolean.getBoolean("ejt.noNativeLibs")) {
                        profileDir = new File(System.getProperty("user.home"), "AppData/Roaming");
                    } else {
                        profileDir = WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, false);
                    }
                } else if (Util.isMacOS()) {
                    profileDir = new File(System.getProperty("user.home"), "Library/Application Support");
                } else {
                    return new File(System.getProperty("user.home"), ".netbeans");
                }
                File netBeansProfileDir = new File(profileDir, "NetBeans");
                if (netBeansProfileDir.exists()) {
                    return netBeansProfileDir;
                }
                return new File(System.getProperty("user.home"), ".netbeans");

            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected File getPreviousInstallDir() {
        // Returning null skips the remembered-path preselection; chooseInstallDirectory still
        // stores the new choice in the settings.
        return null;
    }

    @Override
    public void install() {
        if (!confirmClose()) {
            return;
        }
        if (!chooseInstallDirectory()) {
            return;
        }
        // Files that cannot be deleted are listed in a warning dialog, but the install continues.
        removeOldModules();
        // A failed properties write stops the run before the module is copied.
        if (!writeModuleProperties()) {
            return;
        }
        installNbmModule();
    }

    private void removeOldModules() {
        ArrayList<File> undeletedFiles = new ArrayList<>();
        File modulesDir = new File(settings.getTargetDir(), "modules");
        collectJar(modulesDir, undeletedFiles);

        showUndeletedFiles(undeletedFiles);
    }

    /**
     * Only the single JAR_NAME file in modules is deleted.
     */
    private void collectJar(File modulesDir, List<File> undeletedFiles) {
        deleteChildFile(modulesDir, JAR_NAME, undeletedFiles);
    }

    @Override
    protected String productDisplayName() {
        switch (productCode) {
            case NETBEANS_CODE: return "NetBeans";
            default: throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String productName() {
        return "NetBeans";
    }

    @Override
    protected IdeIntegration createSettings() {
        return ConfigManager.getInstance().getGlobalSettings().getNetBeansConfig();
    }

    private boolean writeModuleProperties() {
        File targetDir = new File(settings.getTargetDir());
        return writeProperties(targetDir);
    }

    private void installNbmModule() {
        File targetDir = new File(settings.getTargetDir());
        File downloadDir = new File(targetDir, "update" + File.separator + "download");
        // The result of makeDirectory is not relied on; the existence test below decides whether
        // to go on.
        if (!downloadDir.exists()) {
            makeDirectory(downloadDir);
        }
        if (!downloadDir.exists()) {
            DialogUtil.showMessage(parentComponent, FAILED_TITLE, FrontendMessages.getMessage("netbeans.update.directory.error.message", downloadDir.toString()),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String moduleFileName = getModuleFileName();
        File sourceFile = new File(ProfilerPaths.getIntegrationsDir(), moduleFileName);
        File targetFile = new File(downloadDir, moduleFileName);
        try {
            // copyFile records the copied .nbm archive in the preferences.
            copyFile(sourceFile, targetFile);
            File modulesDir = new File(targetDir, "modules");
            File jarFile = new File(modulesDir, getJarName());
            // Records the module jar path under modules even though only the .nbm was copied; a
            // path that is not on disk is stored with the file type.
            recordInstall(jarFile);
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parentComponent, FAILED_TITLE, FrontendMessages.buildText("netbeans.copy.error.message", "Cannot copy file\n{0,comment:file path}\nto {1,comment:directory path}").format(sourceFile, targetFile),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A null manifest ends the run, leaving the copied archive in the download folder.
        Properties properties = readNbmManifest(sourceFile);
        if (properties == null) {
            return;
        }

        if (!writeInstallLaterXml(downloadDir, properties, targetFile)) {
            return;
        }

        DialogUtil.showMessage(parentComponent, SUCCEEDED_TITLE, FrontendMessages.buildText("netbeans.success.message", "The plugin installation was completed successfully.\nThe plugin will be installed the next time you start {0,comment:product name}").format(productName()),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Builds a single module element whose codename, name and specification version come from the
     * manifest keys, whose nbm_name is the copied file's name and whose size is that file's length
     * in bytes. The result of FileHelper.writeXml is returned.
     */
    private boolean writeInstallLaterXml(File downloadDir, Properties properties, File targetFile) {
        Element root = new Element("installed_modules");
        Element moduleElement = new Element("module");
        moduleElement.setAttribute("codename", properties.getProperty("OpenIDE-Module"));
        moduleElement.setAttribute("name", properties.getProperty("OpenIDE-Module-Name"));
        moduleElement.setAttribute("nbm_name", targetFile.getName());
        moduleElement.setAttribute("size", String.valueOf(targetFile.length()));
        moduleElement.setAttribute("specification_version", properties.getProperty("OpenIDE-Module-Specification-Version"));
        root.addContent(moduleElement);
        Document xmlDocument = new Document(root);
        File xmlFile = new File(downloadDir, "install_later.xml");
        return FileHelper.writeXml(xmlFile, xmlDocument, parentComponent);
    }

    /**
     * The same product-code switch as getJarName; an unknown code throws.
     */
    private String getModuleFileName() {
        switch (productCode) {
            case NETBEANS_CODE: return MODULE_FILE_NAME;
            default: throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private String getJarName() {
        switch (productCode) {
            case NETBEANS_CODE: return JAR_NAME;
            default: throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    /**
     * Opens the archive as a zip, parses Info/info.xml, takes the root's "manifest" child and
     * copies each of its attributes into Properties as a name/value pair. A missing entry or
     * missing child shows an error and returns null, and so does an IOException after it is
     * printed. The zip is closed on every path.
     */
    private Properties readNbmManifest(File sourceFile) {
        try (ZipFile zipFile = new ZipFile(sourceFile)) {
            ZipEntry zipEntry = zipFile.getEntry("Info/info.xml");
            if (zipEntry == null) {
                DialogUtil.showMessage(parentComponent, FAILED_TITLE, FrontendMessages.getMessage("netbeans.manifest.error.message"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
            Document document = FileHelper.parseXml(zipFile.getInputStream(zipEntry), zipEntry.getName(), parentComponent);
            if (document == null) {
                return null;
            }
            Element manifestElement = document.getRootElement().getChild("manifest");
            if (manifestElement == null) {
                DialogUtil.showMessage(parentComponent, FAILED_TITLE, FrontendMessages.getMessage("netbeans.invalid.manifest.message"),
                        JOptionPane.ERROR_MESSAGE);
                return null;
            }
            Properties properties = new Properties();
            for (Attribute attribute : manifestElement.getAttributes()) {
                properties.put(attribute.getName(), attribute.getValue());
            }
            return properties;
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parentComponent, FAILED_TITLE, FrontendMessages.getMessage("netbeans.read.error.message", sourceFile), JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

}
