/*
 * Installs the ZendeNo integration plugin and feature into an Eclipse-based IDE for one of seven
 * product codes, and can patch WTP server plugins. The constructor picks the plugin archive from
 * the code, the switch methods map the same code to a display name and plugin source, and
 * resolveHomeDir turns the user's chosen directory into the IDE home. install runs the base-class
 * step, then checkPreconditions and confirmInstall. installPlugin then writes the plugin and
 * feature under the home returned by IdeEnvironment, offers WTP patching for Eclipse 3.2, and
 * shows product-specific completion instructions. WTP patching renames each matching descriptor
 * jar to a .jpbak backup and rebuilds the jar from that backup with extra launch modes in
 * plugin.xml.
 */
package com.zendeno.frontend.ide.integration;

import com.zendeno.frontend.ide.model.JvmRegistry;
import com.zendeno.frontend.ide.model.PluginSource;
import com.zendeno.frontend.ide.AppServices;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.app.util.io.Streams;

public class EclipseIntegration extends IdeIntegration {
    public static final int ECLIPSE_2 = 1;
    public static final int WSAD = 2;
    public static final int ECLIPSE_30 = 3;
    public static final int ECLIPSE_31 = 4;
    public static final int ECLIPSE_32 = 5;
    public static final int ECLIPSE_33 = 6;
    public static final int RAD = 7;

    private static final String INTEGRATION_PLUGIN_ID = "com.zendeno.integrations.eclipse";
    private static final String FEATURE_ID = "com.zendeno.eclipse.integrations.feature";

    private static final String ZIP_ECLIPSE2 = "eclipse2-zendeno.zip";
    private static final String ZIP_ECLIPSE3 = "eclipse3-zendeno.zip";
    private static final String ZIP_ECLIPSE31 = "eclipse31-zendeno.zip";
    private static final String ZIP_ECLIPSE32 = "eclipse32-zendeno.zip";
    private static final String ZIP_ECLIPSE33 = "eclipse33-zendeno.zip";

    private static final String TOMCAT_CORE_PREFIX = "org.eclipse.jst.server.tomcat.core";
    private static final String GENERIC_CORE_PREFIX = "org.eclipse.jst.server.generic.core";

    /**
     * Eclipse runtime cache directory and the file name prefixes that removeContributionFiles
     * deletes from it.
     */
    private static final String RUNTIME_CONFIG_DIR = "configuration/org.eclipse.core.runtime";
    private static final String CONTRIBUTIONS_PREFIX = ".contributions.";
    private static final String CONTRIBUTORS_PREFIX = ".contributors.";

    private String pluginArchiveName;
    

    /**
     * Several codes share an archive: ECLIPSE_30 and RAD use the Eclipse 3 zip, and ECLIPSE_2 and
     * WSAD use the Eclipse 2 zip. Any code outside 1 to 7 throws, so pluginArchiveName is always
     * set.
     */
    public EclipseIntegration(int productCode) {
        super(productCode);
        switch (productCode) {
        case ECLIPSE_30:
        case RAD:
            pluginArchiveName = ZIP_ECLIPSE3;
            break;
        case ECLIPSE_2:
        case WSAD:
            pluginArchiveName = ZIP_ECLIPSE2;
            break;
        case ECLIPSE_31:
            pluginArchiveName = ZIP_ECLIPSE31;
            break;
        case ECLIPSE_32:
            pluginArchiveName = ZIP_ECLIPSE32;
            break;
        case ECLIPSE_33:
            pluginArchiveName = ZIP_ECLIPSE33;
            break;
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    public void install(Component parent) {
        super.install(parent);

        if (!checkPreconditions())
            return;

        if (!confirmInstall())
            return;

        installPlugin();
    }
    
    protected String productName() {
        switch (productCode) {
        case ECLIPSE_2:
            return "Eclipse 2.x";
        case WSAD:
            return "IBM WSAD 5.x";
        case ECLIPSE_30:
            return "Eclipse 3.0";
        case ECLIPSE_31:
            return "Eclipse 3.1";
        case ECLIPSE_32:
            return "Eclipse 3.2";
        case ECLIPSE_33:
            return "Eclipse 3.3";
        case RAD:
            return "RAD 6.0";
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    protected String getIdeName() {
        return "Eclipse";
    }

    /**
     * All four Eclipse 3.x codes share one source, while Eclipse 2, WSAD and RAD each have their
     * own.
     */
    protected PluginSource getPluginSource() {
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        switch (productCode) {
        case ECLIPSE_2:
            return jvmRegistry.getEclipse2Source();
        case WSAD:
            return jvmRegistry.getWsadSource();
        case ECLIPSE_30:
        case ECLIPSE_31:
        case ECLIPSE_32:
        case ECLIPSE_33:
            return jvmRegistry.getEclipse3Source();
        case RAD:
            return jvmRegistry.getRadSource();
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    /**
     * Accepts the chosen directory when it has a plugins subdirectory. For WSAD and RAD it also
     * accepts an eclipse subdirectory that holds plugins, so choosing /opt/rad with
     * /opt/rad/eclipse/plugins present yields /opt/rad/eclipse. Every other case shows an error
     * and returns null; the message names the eclipse subdirectory for WSAD and RAD and the
     * plugins subdirectory otherwise.
     */
    protected File resolveHomeDir(File selectedDir) {
        if (new File(selectedDir, "plugins/").exists())
            return selectedDir;
        if (productCode == WSAD || productCode == RAD) {
            if (new File(selectedDir, "eclipse/plugins/").exists())
                return new File(selectedDir, "eclipse");
            FrontendApplication.showMessage(parentComponent, "The directory " + selectedDir.getPath() + " does not contain "
                    + "an \"eclipse\" subdirectory.", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        FrontendApplication.showMessage(parentComponent, "The directory " + selectedDir.getPath() + " does not contain "
                + "a \"plugins\" subdirectory.", JOptionPane.ERROR_MESSAGE);
        return null;
    }

    /**
     * Ignores close so that a parser reading one zip entry through it cannot close the underlying
     * ZipInputStream, which must stay open for the entries that follow.
     */
    private static class NonClosingInputStream extends FilterInputStream {
        public NonClosingInputStream(InputStream in) { super(in); }
        public void close() throws IOException {}
    }

    /**
     * Steps run in order, and a false result stops the install: first the plugin archive, then a
     * check that the plugin directory now exists, then the feature archive, then WTP detection for
     * Eclipse 3.2 only. An IOException from any step ends with an error message and no completion
     * notice.
     */
    private void installPlugin() {
        try {
            boolean success = installPluginJar();
            if (!success)
                return;

            if (!hasIntegrationPlugin())
                return;

            installFeatureJar();

            if (productCode == ECLIPSE_32)
                detectWtp();
        } catch (IOException ex) {
            FrontendApplication.showMessage(parentComponent, "A IOException occurred while installing the " + productName()
                    + " plugin:\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // RAD gets manual steps for collision messages instead of the menu hint.
        if (productCode == RAD) {
            FrontendApplication.showMessage(parentComponent, "<html>The plugin installation was completed successfully.<br>"
                    + "To get rid of collision messages, please perform the following steps manually:<br>"
                    + "<ol><li>Locate eclipse/plugins/org.eclipse.hyades.trace.ui_n.n.n/plugin.xml<li>"
                    + "Replace \"profile\" with \"tptp\" (the quotes are part of the search and replace expressions) in that file<li>"
                    + "Delete the directory eclipse/configuration/org.eclipse.osgi. "
                    + "The cache will be rebuilt on the next startup of RAD.</ol><br>"
                    + "To profile the embedded Websphere 6 base server, please use the server integration wizard for Websphere 6.",
                    JOptionPane.INFORMATION_MESSAGE);
        } else {
            String menuInfo;
            String menuName;
            String additionalInfo = "";
            // Eclipse 3.x installs also delete the cached runtime contribution files and point to
            // the Profile actions; Eclipse 2 and WSAD point to the ZendeNo actions instead.
            if (productCode == ECLIPSE_30 || productCode == ECLIPSE_31 || productCode == ECLIPSE_32 || productCode == ECLIPSE_33) {
                menuName = "Profile";
                menuInfo = "<b>Window->Customize perspective->Command</b>";
                additionalInfo = "<br><br>It is advisable to start eclipse with the <b>-clean</b> command line parameter" +
                        "<br>the first time in order to force eclipse to detect new plugins.";
                additionalInfo += "<br><br>Please make sure that you use the full eclipse SDK. The ZendeNo integration" +
                        "<br>does not work with partial eclipse installations.";
                removeContributionFiles();
            } else {
                menuName = "ZendeNo";
                menuInfo = "<b>Window->Customize perspective->Other</b>";
            }
            FrontendApplication.showMessage(parentComponent, "<html>The plugin installation was completed successfully." +
                    "<br>You might need to enable the \"" + menuName + "\" actions in " + productName() + " under" +
                    "<br><br>" + menuInfo + additionalInfo, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Returns false without copying when isUsable rejects the
     * features/com.zendeno.eclipse.integrations.feature directory; otherwise passes the bundled
     * feature jar and that directory to copyFiles.
     */
    private boolean installFeatureJar() throws IOException {
        File homeDir = new File(IdeEnvironment.getHomeDir());
        File featureDir = new File(homeDir, "features/" + FEATURE_ID);
        File dirZip = new File(FrontendApplication.getInstance().getIntegrationsDir(), "com.zendeno.eclipse.integrations.feature.jar");
        if (!isUsable(featureDir))
            return false;
        copyFiles(dirZip, featureDir);
        return true;
    }

    /**
     * Follows the same pattern as installFeatureJar, but for
     * plugins/com.zendeno.integrations.eclipse and with the archive chosen in the constructor.
     */
    private boolean installPluginJar() throws IOException {
        File homeDir = new File(IdeEnvironment.getHomeDir());
        File pluginDir = new File(homeDir, "plugins/" + INTEGRATION_PLUGIN_ID);
        File dirZip = new File(FrontendApplication.getInstance().getIntegrationsDir(), pluginArchiveName);
        if (!isUsable(pluginDir))
            return false;
        copyFiles(dirZip, pluginDir);
        return true;
    }

    private boolean hasIntegrationPlugin() {
        File homeDir = new File(IdeEnvironment.getHomeDir());
        return isPresent(new File(homeDir, "plugins/" + INTEGRATION_PLUGIN_ID));
    }

    /**
     * Looks in the home's plugins directory for jar files whose names start with the WTP Tomcat or
     * generic server core prefix; if several match one prefix, the last one listed is kept. The
     * user is asked only when at least one match is found, and each descriptor found is patched
     * only if the answer equals JOptionPane.YES_OPTION.
     */
    private void detectWtp() {
        File tomcatDescriptor = null;
        File genericDescriptor = null;

        File wtpPlugins = new File(IdeEnvironment.getHomeDir(), "plugins");
        for (File plugin : wtpPlugins.listFiles()) {
            String pluginName = plugin.getName();
            if (plugin.isFile() && pluginName.endsWith(".jar")) {
                if (pluginName.startsWith(TOMCAT_CORE_PREFIX)) {
                    tomcatDescriptor = plugin;
                } else if (pluginName.startsWith(GENERIC_CORE_PREFIX)) {
                    genericDescriptor = plugin;
                }
            }
        }

        if (tomcatDescriptor != null || genericDescriptor != null) {
            String msg = "WTP has been detected in your eclipse installation. Do you wish\n"
                    + "to change the default profiler to ZendeNo? If you answer yes,\n"
                    + "the original WTP plugin descriptors will be backed up. If you\n"
                    + "answer no, you will not be able to use ZendeNo with WTP.";
            int result = FrontendApplication.showOptions(parentComponent, msg,
                    new String[] { "Yes",  "No" }, 3);
            if (result == JOptionPane.YES_OPTION) {
                if (tomcatDescriptor != null)
                    backupAndPatchDescriptor(tomcatDescriptor);
                if (genericDescriptor != null)
                    backupAndPatchDescriptor(genericDescriptor);
            }
        }
    }

    /**
     * Deletes only plain files in configuration/org.eclipse.core.runtime whose names start with
     * .contributions. or .contributors.; when listFiles returns null for a missing or unreadable
     * directory, nothing happens.
     */
    private void removeContributionFiles() {
        File[] runtimeConfigFiles = new File(IdeEnvironment.getHomeDir(), RUNTIME_CONFIG_DIR).listFiles();
        if (runtimeConfigFiles == null)
            return;
        for (File runtimeConfigFile : runtimeConfigFiles) {
            String fileName = runtimeConfigFile.getName();
            if (runtimeConfigFile.isFile()
                    && (fileName.startsWith(CONTRIBUTIONS_PREFIX) || fileName.startsWith(CONTRIBUTORS_PREFIX))) {
                runtimeConfigFile.delete();
            }
        }
    }

    /**
     * The backup is made only once. If a .jpbak file already exists, the descriptor is deleted
     * rather than renamed, so a repeated run rebuilds from the first backup and not from a jar
     * that was already patched.
     */
    private void backupAndPatchDescriptor(File descriptor) {
        File backup = new File(descriptor.getAbsolutePath() + ".jpbak");
        if (!backup.exists() && !descriptor.renameTo(backup)) {
            FrontendApplication.showMessage(parentComponent, "Could not move " + descriptor.getAbsolutePath() +
                    ". WTP profiling won't be fully functional.", JOptionPane.WARNING_MESSAGE);
        }
        
        if (descriptor.exists() && !descriptor.delete()) {
            FrontendApplication.showMessage(parentComponent, "Could not replace " + descriptor.getAbsolutePath() +
                    ". WTP profiling won't be fully functional.", JOptionPane.WARNING_MESSAGE);
        }

        try {
            // Reads from the backup and writes a new jar at the descriptor's original path. Every
            // entry is copied, and only the entry named exactly plugin.xml is rewritten.
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(backup)));
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(descriptor)));
            try {
                ZipEntry entry = in.getNextEntry();
                while (entry != null) {
                    out.putNextEntry(entry);

                    if (entry.getName().equals("plugin.xml")) {
                        // The UTF-8 reader wraps the non-closing stream, so the parser reads only
                        // the current entry and the loop can go on to the next one.
                        Document doc = new SAXBuilder().build(new InputStreamReader(new NonClosingInputStream(in), "UTF-8"));
                        addLaunchModes(doc.getRootElement());
                        // Raw format writes the document without reformatting its whitespace.
                        new XMLOutputter(Format.getRawFormat()).output(doc, out);
                    } else {
                        Streams.copy(in, out);
                    }

                    entry = in.getNextEntry();
                }
            } finally {
                in.close();
                out.closeEntry();
                out.close();
            }

            // finishReplace runs only after every entry is written and both streams are closed
            // without an exception.
            finishReplace(descriptor);
        } catch (IOException ex) {
            ex.printStackTrace();
            FrontendApplication.showMessage(parentComponent, "Could not write " + descriptor.getAbsolutePath() +
                    ". WTP profiling won't be fully functional.", JOptionPane.WARNING_MESSAGE);
            /* Recover the original file */
            descriptor.delete();
            backup.renameTo(descriptor);
        } catch (JDOMException ex) {
            ex.printStackTrace();
            FrontendApplication.showMessage(parentComponent, "Could not read plugin.xml from " + descriptor.getAbsolutePath() +
                    ". WTP profiling won't be fully functional.", JOptionPane.WARNING_MESSAGE);
            /* Recover the original file */
            descriptor.delete();
            backup.renameTo(descriptor);
        }
    }
    
    /**
     * For each extension whose point is org.eclipse.debug.core.launchConfigurationTypes, sets
     * modes to "run, debug" on every launchConfigurationType child and replaces any existing modes
     * value; other extensions are left unchanged.
     */
    private void addLaunchModes(Element rootElement) {
        List extensions = rootElement.getChildren("extension");
        for (int i = 0; i < extensions.size(); i++) {
            Element extensionElement = (Element) extensions.get(i);
            if ("org.eclipse.debug.core.launchConfigurationTypes".equals(extensionElement.getAttributeValue("point"))) {
                List launchConfigElements = extensionElement.getChildren("launchConfigurationType");
                for (int j = 0; j < launchConfigElements.size(); j++) {
                    Element lce = (Element) launchConfigElements.get(j);
                    lce.setAttribute("modes", "run, debug");
                }
            }
        }
    }

}
