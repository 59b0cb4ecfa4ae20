/*
 * Base class for the IDE plugin installers. setParentComponent drives the whole run: it stores the
 * dialog parent, loads the product's settings through createSettings, calls the subclass's install
 * and then flushes the preferences. The class offers directory selection that remembers the last
 * target, existence checks with optional dialogs, zip extraction, file copying and deletion
 * helpers, and writing of a properties file holding the executable path and a timestamp. Each
 * directory created and file written through these helpers is recorded as a numbered preferences
 * child with its type, canonical path and origin, in the system tree with admin rights and the
 * user tree otherwise.
 */
package com.zendeno.frontend.ide.integration;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.gui.ConfirmChoice;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.export.IdeIntegration;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class IdeIntegrationInstaller extends IntegrationBase {
    /**
     * Each child under this node is named by an integer ("1", "2", ...) and holds the TYPE_KEY,
     * NAME_KEY and ORIGIN_KEY entries that recordInstallEntry writes.
     */
    private final static String PREFS_NODE_PATH = "/com/zendeno/integrations/files";
    private final static String TYPE_KEY = "type";
    private final static String NAME_KEY = "name";
    private final static String ORIGIN_KEY = "origin";
    private final static String DIR_TYPE = "dir";
    private final static String FILE_TYPE = "file";

    /**
     * The two keys that writeProperties puts into PROPERTIES_FILE_NAME.
     */
    protected final static String EXECUTABLE_KEY = "zendenoExecutable";
    protected final static String TIMESTAMP_KEY = "timestamp";

    protected static final String PROPERTIES_FILE_NAME = "zendeno.properties";

    /**
     * Looked up once, when the class is initialised, and shared by every subclass for its failure
     * and success dialogs.
     */
    protected static final String FAILED_TITLE = FrontendMessages.getMessage("ide.integration.failed");
    protected static final String SUCCEEDED_TITLE = FrontendMessages.getMessage("ide.integration.succeeded");

    protected int productCode;
    /**
     * Null until setParentComponent calls createSettings; chooseInstallDirectory and
     * getPreviousInstallDir read it, so install must not run before that call.
     */
    protected IdeIntegration settings;

    public IdeIntegrationInstaller(int productCode) {
        this.productCode = productCode;
    }

    /**
     * Saves the preferences.
     */
    public void flushPreferences() {
        // Writes out the entries added by recordInstall. A BackingStoreException is dropped, so a
        // storage failure does not change the outcome the user sees.
        try {
            getPreferences().flush();
        } catch (BackingStoreException ignored) {
            // ignored
        }
    }

    protected abstract String productName();
    protected abstract String productDisplayName();
    protected abstract IdeIntegration createSettings();
    protected abstract String getInstallLocationLabel();
    protected abstract File getDefaultDirectory();
    protected abstract void install();

    /**
     * A confirmation dialog asking whether the user wishes to close the product, or cancels the integration
     * installation otherwise
     */
    protected boolean confirmClose() {
        // Returns true only when the user picks PROCEED in the confirmation dialog.
        return DialogUtil.confirm(parentComponent, FrontendMessages.getMessage("close.0.alert", productDisplayName()),
                FrontendMessages.getMessage("close.0.message", productDisplayName()), ConfirmChoice.PROCEED,
                ConfirmChoice.CANCEL, 2).isProceed();
    }

    /**
     * The default false makes chooseInstallDirectory use the directory chooser instead of the
     * app-bundle chooser.
     */
    protected boolean isMacBundle() {
        return false;
    }

    /**
     * Returns false when the user cancels or the chosen location fails the existence check. On
     * success the chosen path is handed to settings.setTargetDir.
     */
    protected boolean chooseInstallDirectory() {
        File targetDir = isMacBundle() ? chooseAppBundle() : chooseDirectory();
        if (targetDir == null) {
            return false;
        }
        // The non-silent check shows its own error dialog, so the caller only has to stop.
        if (!checkDirectoryExists(targetDir, false)) {
            return false;
        }
        // The path is stored exactly as chosen; subclasses such as the Eclipse installer resolve
        // it again each time they read it.
        settings.setTargetDir(targetDir.toString());
        return true;
    }

    protected File chooseDirectory() {
        DirectoryChooser directoryChooser = DirectoryChooser.create().parent(parentComponent)
                .title(FrontendMessages.getMessage("choose.product.dir.alert", productDisplayName(), getInstallLocationLabel())).fileHidingEnabled(false);
        // Preselects the remembered target when it still passes the silent existence check, and
        // otherwise starts in the subclass's default directory.
        File previousInstallDir = getPreviousInstallDir();
        if (previousInstallDir != null) {
            directoryChooser.defaultSelectedFile(previousInstallDir);
        } else {
            directoryChooser.currentDirectory(getDefaultDirectory());
        }
        if (!directoryChooser.select()) {
            return null;
        }
        return directoryChooser.getSelectedDirectory();
    }

    protected File chooseAppBundle() {
        // Same flow as chooseDirectory, but it selects a file and the filter offers only ".app"
        // entries.
        FileChooser fileChooser = FileChooser.create().parent(parentComponent)
                .title(FrontendMessages.getMessage("choose.product.dir.alert", productDisplayName(), getInstallLocationLabel()))
                .fileHidingEnabled(false)
                .fileFilters(Collections.singletonList(new MultiFileFilter(".app", FrontendMessages.getMessage("file.type.app.bundle"))));
        File previousInstallDir = getPreviousInstallDir();
        if (previousInstallDir != null) {
            fileChooser.defaultSelectedFile(previousInstallDir);
        } else {
            fileChooser.currentDirectory(getDefaultDirectory());
        }
        if (!fileChooser.select()) {
            return null;
        }
        return fileChooser.getSelectedFile();
    }

    /**
     * An empty stored path gives null. The check runs in silent mode so that no error dialog
     * appears while the chooser is being prepared.
     */
    protected File getPreviousInstallDir() {
        String targetDir = settings.getTargetDir();
        if (targetDir.length() > 0) {
            File previousInstallDir = new File(targetDir);
            if (checkDirectoryExists(previousInstallDir, true)) {
                return previousInstallDir;
            }
        }
        return null;
    }

    /**
     * Tests existence only, not whether the path is a directory; subclasses add stricter checks
     * and then call this one.
     */
    protected boolean checkDirectoryExists(File targetDir, boolean silent) {
        boolean exists = targetDir.exists();
        if (!exists && !silent) {
            DialogUtil.showMessage(parentComponent, FrontendMessages.getMessage("directory.does.not.exist.alert"),
                    FrontendMessages.buildText("ide.directory.does.not.exist.message", "The directory {0}\ndoes not exist.").format(targetDir.getPath()),
                    JOptionPane.ERROR_MESSAGE);
        }
        return exists;
    }

    @Override
    public final void setParentComponent(Component parentComponent) {
        super.setParentComponent(parentComponent);

        settings = createSettings();

        install();

        flushPreferences();
    }

    protected boolean ensureDirectory(File directory) {
        // A path that already exists counts as success without a check that it is a directory. A
        // new directory is created through makeDirectory, so it is recorded.
        if (!directory.exists() && !makeDirectory(directory)) {
            DialogUtil.showMessage(parentComponent, FrontendMessages.getMessage("directory.creation.error.alert"),
                    FrontendMessages.buildText("ide.directory.creation.error.message", "The directory {0}\ncould not be created.").format(directory.getPath()),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Extracts every entry with overwrite set, so files from an earlier install are replaced.
     */
    protected void extractZip(File classesZipFile, File targetDir) throws IOException {
        ZipFile zipFile = new ZipFile(classesZipFile);
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry) entries.nextElement();
            extractEntry(zipFile, zipEntry, targetDir, true);
        }
    }

    protected void extractEntry(ZipFile zipFile, ZipEntry zipEntry, File targetDir, boolean overwrite)
            throws IOException {
        // Directory entries are skipped; the parent folders of file entries are created when they
        // are needed.
        if (zipEntry.isDirectory()) {
            return;
        }
        String zipEntryName = zipEntry.getName();
        // The entry name is resolved relative to targetDir, so for example "lib/a.jar" becomes
        // targetDir/lib/a.jar.
        File file = new File(targetDir, zipEntryName);
        if (file.exists() && !overwrite) {
            return;
        }
        File parentDir = file.getParentFile();
        if (!parentDir.isDirectory()) {
            // The result of makeDirectory is ignored; if the parent could not be created, opening
            // the FileOutputStream throws an IOException to the caller.
            makeDirectory(parentDir);
        }
        try (InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry)); OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            // Recording happens after the output stream has created the file, so isDirectory is
            // false and the entry is stored with the file type.
            recordInstall(file);
            FileUtils.copy(inputStream, outputStream);
        }
    }

    protected void copyFile(File sourceFile, File targetFile) throws IOException {
        // If the copy throws, the target is not recorded.
        FileUtils.copy(sourceFile, targetFile);
        recordInstall(targetFile);
    }

    /**
     * Creates the directory and, on success, records it under {@link #PREFS_NODE_PATH}.
     */
    protected boolean makeDirectory(File directory) {
        // mkdirs also creates missing parents, but only this directory is recorded, and mkdirs
        // returns false when the directory already exists.
        boolean makeOk = directory.mkdirs();
        if (makeOk) {
            recordInstall(directory);
        }
        return makeOk;
    }

    protected void recordInstall(File file) {
        // The type comes from the disk at the time of the call, so a path that does not exist yet
        // is recorded as a file.
        String type = file.isDirectory() ? DIR_TYPE : FILE_TYPE;
        recordInstallEntry(file, getPreferences(), type);
    }

    private void recordInstallEntry(File file, Preferences preferences, String type) {
        try {
            // The canonical path is used so that the same file reached through different paths
            // maps to a single node. The origin is the parent of the profiler's base directory.
            String canonicalPath = file.getCanonicalPath();
            Preferences node = findOrCreateNode(canonicalPath, preferences);
            node.put(TYPE_KEY, type);
            node.put(NAME_KEY, canonicalPath);
            node.put(ORIGIN_KEY, ProfilerPaths.getBaseDir().getParent());
        } catch (SecurityException e) {
            // ignored
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds an existing child node of "preferences" whose {@link #NAME_KEY} value equals the given name. If such
     * a node exists, it will be returned. If not, a new node will be created having a higher index than all the
     * other nodes.
     *
     * @param name name of file searched in preferences
     * @param preferences root node of preferences
     * @return preferences node already present in preferences or new one
     * @throws BackingStoreException for preferences operation failure
     */
    private Preferences findOrCreateNode(String name, Preferences preferences) throws BackingStoreException {
        // Example: with children "1", "3" and "x" and no name match, "x" fails to parse (the
        // exception is printed and the child is skipped), maxIndex becomes 3 and node "4" is
        // created. With no children at all, node "1" is created.
        int maxIndex = 0;
        for (String childName : preferences.childrenNames()) {
            Preferences child = preferences.node(childName);
            if (child.get(NAME_KEY, "").equals(name)) {
                return child;
            }
            try {
                int index = Integer.parseInt(childName);
                maxIndex = Math.max(maxIndex, index);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return preferences.node(String.valueOf(maxIndex + 1));
    }

    private Preferences getPreferences() {
        Preferences preferences;
        // Full admin rights select the system preference tree; otherwise the current user's tree
        // is used.
        if (Util.hasFullAdminRights()) {
            preferences = Preferences.systemRoot().node(PREFS_NODE_PATH);
        } else {
            preferences = Preferences.userRoot().node(PREFS_NODE_PATH);
        }
        return preferences;
    }

    /**
     * Creates or overwrites the properties file in targetDir and records it as soon as it is
     * opened. It then stores the executable path and the current time in milliseconds since the
     * epoch. On an IOException it shows a dialog naming the file and returns false.
     */
    protected boolean writeProperties(File targetDir) {
        File propertiesFile = new File(targetDir, PROPERTIES_FILE_NAME);
        try {
            FileOutputStream propertiesOutputStream = new FileOutputStream(propertiesFile);
            recordInstall(propertiesFile);

            Properties properties = new Properties();
            properties.setProperty(EXECUTABLE_KEY, getZendenoExecutablePath());
            properties.setProperty(TIMESTAMP_KEY, String.valueOf(Calendar.getInstance().getTimeInMillis()));
            properties.store(propertiesOutputStream, null);
            propertiesOutputStream.close();
        } catch (IOException e) {
            DialogUtil.showMessage(parentComponent, FrontendMessages.getMessage("write.error.alert"),

                    FrontendMessages.getMessage("ide.properties.write.error.0", propertiesFile.toString()), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void showUndeletedFiles(List<File> files) {
        // An empty list shows nothing. Otherwise each path goes on its own line between the two
        // messages in a warning dialog.
        if (files.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(FrontendMessages.getMessage("plugin.files.could.not.be.deleted"));
            sb.append("\n\n");
            for (File file : files) {
                sb.append(file.getPath());
                sb.append("\t\n");
            }
            sb.append("\n");
            sb.append(FrontendMessages.getMessage("delete.files.manually"));

            DialogUtil.showMessage(parentComponent, FrontendMessages.getMessage("files.could.not.be.deleted.alert"), sb.toString(),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    protected void deleteChildFile(File parentDir, String name, List<File> undeletedFiles) {
        deleteFile(new File(parentDir, name), undeletedFiles);
    }

    /**
     * A missing file is not counted as a failure; only a failed delete adds the file to the list
     * that showUndeletedFiles reports.
     */
    protected void deleteFile(File file, List<File> undeletedFiles) {
        if (file.exists()) {
            if (!file.delete()) {
                undeletedFiles.add(file);
            }
        }
    }

}
