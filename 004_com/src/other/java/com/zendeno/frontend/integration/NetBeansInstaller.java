/*
 * Installs the NetBeans plugin by placing it in a NetBeans user config directory the user picks,
 * so that the IDE installs it on its next start, as the success message states. install asks for
 * confirmation and lets the user pick the directory. It then deletes an earlier module jar from
 * the modules folder and writes the properties file naming the launcher into the chosen directory.
 * Finally it copies the bundled .nbm into update/download and writes install_later.xml there,
 * using values read from the .nbm's Info/info.xml. An earlier selection is never preselected, so
 * the chooser always starts from a platform default.
 */
package com.zendeno.frontend.integration;

import com.install4j.api.Util;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.zendeno.attach.AgentJar;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ContentElement;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.io.XmlDocumentStore;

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

public class NetBeansInstaller extends IntegrationInstaller {
    /**
     * This is the only code that works. The constructor accepts any value, but other codes throw
     * once a name or default directory is requested.
     */
    public static final int PRODUCT_NETBEANS = 1;

    private static final String nbmName = "netbeans6-zendeno.nbm";
    private static final String jarName = "com-zendeno-integrations-netbeans.jar";

    public NetBeansInstaller(int productCode) {
        super(productCode);
    }

    @Override
    protected String getInstallDirLabel() {
        return "config directory (.netbeans/version)";
    }

    @Override
    protected File getDefaultDirectory() {
        // On Windows and macOS a NetBeans folder under the application-data root is used when it
        // exists, with .netbeans in the home directory as the fallback. Other systems use
        // .netbeans in the home directory directly, without checking that it exists. When the
        // ejt.noNativeLibs system property is true, Windows uses AppData/Roaming under the home
        // directory instead of asking for the native APPDATA folder.
        File dir = null;

        switch (productCode) {
            case PRODUCT_NETBEANS:
                File rootDir;
                if (Util.isWindows()) {
                    if (Boolean.getBoolean("ejt.noNativeLibs")) {
                        rootDir = new File(System.getProperty("user.home"), "AppData/Roaming");
                    } else {
                        rootDir = WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, false);
                    }
                } else if (Util.isMacOS()) {
                    rootDir = new File(System.getProperty("user.home"), "Library/Application Support");
                } else {
                    dir = new File(System.getProperty("user.home"), ".netbeans");
                    break;
                }
                File netbeansDir = new File(rootDir, "NetBeans");
                if (netbeansDir.exists()) {
                    dir = netbeansDir;
                    break;
                }
                dir = new File(System.getProperty("user.home"), ".netbeans");
                break;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }

        return dir;
    }

    @Override
    protected File getPreviousSelection() {
        return null;
    }

    @Override
    public void install() {
        if (!confirmProceed())
            return;

        if (!selectInstallation())
            return;

        // The old module jar is removed before anything new is written. Files that cannot be
        // deleted are reported but do not stop the install.
        deleteModules();
        // If the properties file cannot be written, the .nbm is not copied and install_later.xml
        // is not created.
        if (!saveConfig())
            return;

        installNbm();
    }

    private void deleteModules() {
        List<File> undeletable = new ArrayList<>();

        File configDir = new File(installTarget.getValue());
        // Only modules/com-zendeno-integrations-netbeans.jar is targeted, and a missing jar is not
        // treated as an error.
        File jarDir = new File(configDir, "modules");
        deleteModuleJar(jarDir, undeletable);

        reportUndeleted(undeletable);
    }

    private void deleteModuleJar(File jarDir, List<File> undeletable) {
        deleteChildOrRecord(jarDir, jarName, undeletable);
    }

    @Override
    protected String getDisplayName() {
        switch (productCode) {
            case PRODUCT_NETBEANS:
                return "NetBeans";
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getProductName() {
        return "NetBeans";
    }

    @Override
    protected ContentElement getInstallation() {
        return ConfigManager.getInstance().getIntegrationSettings().getNetBeansDirectory();
    }

    private boolean saveConfig() {
        File installDir = new File(installTarget.getValue());
        return writeProperties(installDir);
    }

    private void installNbm() {
        File installDir = new File(installTarget.getValue());

        // Both the copied .nbm and install_later.xml go into update/download inside the chosen
        // directory.
        File updateDir = new File(installDir, "update" + File.separator + "download");
        if (!updateDir.exists()) {
            createDirectories(updateDir);
        }
        // A second existence check catches a failed creation, because the result of
        // createDirectories is not used.
        if (!updateDir.exists()) {
            DialogUtil.showMessage(parent, integrationFailedMessage,
                    FrontendMessages.getMessage("netbeans.update.directory.error.message", updateDir.toString()),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String nbmName = getNbmName();
        File srcNbm = new File(AgentJar.getDistDir(), nbmName);
        File dstNbm = new File(updateDir, nbmName);
        try {
            copyFile(srcNbm, dstNbm);
            File jarFile = new File(installDir, "modules");
            // The jar under modules is not created here. It is logged ahead of time, and since the
            // path does not exist yet it is recorded with type file.
            recordFile(new File(jarFile, getJarName()));

            Properties moduleProperties = loadModuleInfo(srcNbm);
            // A null result means loadModuleInfo has already stopped on a problem. The copied .nbm
            // stays in place and no success message is shown.
            if (moduleProperties != null) {
                if (writeInstallLater(updateDir, moduleProperties, dstNbm)) {
                    DialogUtil.showMessage(parent, integrationSucceededMessage,
                            FrontendMessages.buildText("netbeans.success.message",
                                    "The plugin installation was completed successfully.\nThe plugin will be installed the next time you start {0,comment:product name}").format(getProductName()),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parent, integrationFailedMessage,
                    FrontendMessages.buildText("netbeans.copy.error.message",
                            "Cannot copy file\n{0,comment:file path}\nto {1,comment:directory path}").format(srcNbm, dstNbm),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private boolean writeInstallLater(File updateDir, Properties moduleProperties, File dstNbm) {
        // Builds an installed_modules document holding one module element: codename, name and
        // specification version come from the manifest attributes, and nbm_name and size come from
        // the copied file. The document is written as install_later.xml in updateDir.
        Element modulesEl = new Element("installed_modules");

        Element moduleEl = new Element("module");
        moduleEl.setAttribute("codename", moduleProperties.getProperty("OpenIDE-Module"));
        moduleEl.setAttribute("name", moduleProperties.getProperty("OpenIDE-Module-Name"));
        moduleEl.setAttribute("nbm_name", dstNbm.getName());
        // This is the byte length of the copied .nbm, so the method has to run after copyFile.
        moduleEl.setAttribute("size", String.valueOf(dstNbm.length()));
        moduleEl.setAttribute("specification_version", moduleProperties.getProperty("OpenIDE-Module-Specification-Version"));
        modulesEl.addContent(moduleEl);

        Document doc = new Document(modulesEl);

        File installLaterFile = new File(updateDir, "install_later.xml");
        return XmlDocumentStore.writeXmlFile(installLaterFile, doc, parent);
    }

    private String getNbmName() {
        // The switch keeps the file name tied to the product code, and any other code throws.
        switch (productCode) {
            case PRODUCT_NETBEANS:
                return nbmName;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private String getJarName() {
        switch (productCode) {
            case PRODUCT_NETBEANS:
                return jarName;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private Properties loadModuleInfo(File nbmFile) {
        // Reads Info/info.xml from the .nbm, which is opened as a zip, and turns each attribute of
        // its manifest child element into a property of the same name. A missing entry, a failed
        // parse, a missing manifest element or an I/O error all return null; every case except the
        // failed parse shows a dialog here.
        try {
            try (ZipFile zf = new ZipFile(nbmFile)) {
                ZipEntry entry = zf.getEntry("Info/info.xml");
                if (entry == null) {
                    DialogUtil.showMessage(parent, integrationFailedMessage,
                            FrontendMessages.getMessage("netbeans.manifest.error.message"),
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }

                // A null document means parsing failed, and no further dialog is shown here.
                Document document = XmlDocumentStore.parseXml(zf.getInputStream(entry), entry.getName(), parent);
                if (document == null) {
                    return null;
                }

                Element manifestEl = document.getRootElement().getChild("manifest");
                if (manifestEl == null) {
                    DialogUtil.showMessage(parent, integrationFailedMessage,
                            FrontendMessages.getMessage("netbeans.invalid.manifest.message"),
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                Properties prop = new Properties();
                // Attribute names are copied unchanged, so the OpenIDE-Module keys read in
                // writeInstallLater must appear exactly as manifest attributes.
                for (Attribute attribute : manifestEl.getAttributes()) {
                    prop.put(attribute.getName(), attribute.getValue());
                }
                return prop;
            }
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parent, integrationFailedMessage,
                    FrontendMessages.getMessage("netbeans.read.error.message", nbmFile),
                    JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
}
