/*
 * Holds the shared workflow for installing IDE plugins into a location the user picks. setParent
 * drives all of it: it stores the parent, loads the product's stored setting into installTarget,
 * runs the subclass's install and then flushes the preference store. Subclasses use the helpers
 * here to choose and validate the target, create directories, extract archives, copy files and
 * write a properties file naming the launcher. Each file or directory created through these
 * helpers is logged as a numbered node under a preferences path, in the system tree when the
 * process has full admin rights and in the user tree otherwise.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.io.FileUtils;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.gui.DialogOption;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.attach.AgentJar;
import com.zendeno.backend.settings.ContentElement;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;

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

public abstract class IntegrationInstaller extends BaseInstaller {
    /**
     * Each child node under this path stands for one created file or directory and stores its
     * type, its canonical path and the parent of the agent base directory.
     */
    private static final String integrationsPrefsPath = "/com/zendeno/integrations/files";

    private static final String TYPE_KEY = "type";
    private static final String NAME_KEY = "name";
    private static final String ORIGIN_KEY = "origin";

    private static final String DIR_TYPE = "dir";
    private static final String FILE_TYPE = "file";

    /**
     * These keys are written into the properties file: the launcher path from getExecutablePath,
     * and the write time in epoch milliseconds.
     */
    protected static final String executableKey = "zendenoExecutable";
    protected static final String timestampKey = "timestamp";
    protected static final String propertiesFileName = "zendeno.properties";

    protected static final String integrationFailedMessage = FrontendMessages.getMessage("ide.integration.failed");
    protected static final String integrationSucceededMessage = FrontendMessages.getMessage("ide.integration.succeeded");
    protected int productCode;
    /**
     * This is the product's stored installation setting. It is null until setParent runs, so the
     * helpers that read it only work during install.
     */
    protected ContentElement installTarget;

    public IntegrationInstaller(int productCode) {
        this.productCode = productCode;
    }

    /**
     * Writes any pending record nodes to the backing store; a failure is ignored.
     */
    public void flushPreferences() {
        try {
            getPreferencesRoot().flush();
        } catch (BackingStoreException ignored) {
        }
    }

    protected abstract String getProductName();
    protected abstract String getDisplayName();
    protected abstract ContentElement getInstallation();
    protected abstract String getInstallDirLabel();
    protected abstract File getDefaultDirectory();
    protected abstract void install();

    protected boolean confirmProceed() {
        // Shows a Proceed/Cancel dialog whose texts include the display name, and returns true
        // only when the user confirmed.
        return FrontendUi.showEnumDialog(parent, FrontendMessages.getMessage("close.0.alert", getDisplayName()),
                FrontendMessages.getMessage("close.0.message", getDisplayName()), DialogOption.PROCEED, DialogOption.CANCEL,
                2).isConfirmed();
    }

    /**
     * A subclass returns true to make selectInstallation use a file chooser limited to .app
     * bundles instead of a directory chooser.
     */
    protected boolean isAppBundle() {
        return false;
    }

    protected boolean selectInstallation() {
        // The selection is stored only after checkDirectory accepts it with error dialogs enabled.
        // A cancelled chooser or a rejected directory returns false and leaves installTarget
        // unchanged.
        File dir = isAppBundle() ? chooseFile() : chooseDirectory();
        if (dir == null) {
            return false;
        }
        if (!checkDirectory(dir, false)) {
            return false;
        }
        installTarget.setValue(dir.toString());
        return true;
    }

    protected File chooseDirectory() {
        DirectoryChooser tc = DirectoryChooser.create().parent(parent).title(FrontendMessages.getMessage("choose.product.dir.alert", getDisplayName(), getInstallDirLabel()));
        tc.fileHidingEnabled(false);
        // A previous selection that still passes the silent check is preselected; otherwise the
        // chooser opens in the subclass's default directory.
        File file = getPreviousSelection();
        if (file != null) {
            tc.defaultSelectedFile(file);
        } else {
            tc.currentDirectory(getDefaultDirectory());
        }
        if (!tc.select())
            return null;
        return tc.getSelectedDirectory();
    }

    protected File chooseFile() {
        FileChooser fc = FileChooser.create().parent(parent).title(FrontendMessages.getMessage("choose.product.dir.alert", getDisplayName(), getInstallDirLabel()));
        fc.fileHidingEnabled(false);
        fc.fileFilters(Collections.singletonList(new MultiFileFilter(".app", FrontendMessages.getMessage("file.type.app.bundle"))));
        File file = getPreviousSelection();
        if (file != null) {
            fc.defaultSelectedFile(file);
        } else {
            fc.currentDirectory(getDefaultDirectory());
        }
        if (!fc.select())
            return null;
        return fc.getSelectedFile();
    }

    protected File getPreviousSelection() {
        // An empty stored value means nothing was chosen before. The check is silent, so a stale
        // path gives null instead of an error dialog, and it goes through the subclass's override
        // of checkDirectory.
        String s = installTarget.getValue();
        if (s.length() > 0) {
            File origDir = new File(s);
            if (checkDirectory(origDir, true))
                return origDir;
        }
        return null;
    }

    protected boolean checkDirectory(File dir, boolean silent) {
        // The base rule is existence alone; subclasses add their layout checks and call this last.
        // With silent set, a missing directory returns false without a dialog.
        boolean exists = dir.exists();
        if (!exists && !silent) {
            DialogUtil.showMessage(parent, FrontendMessages.getMessage("directory.does.not.exist.alert"),
                    FrontendMessages.buildText("ide.directory.does.not.exist.message", "The directory {0}\ndoes not exist.").format(dir.getPath()),
                    JOptionPane.ERROR_MESSAGE);
        }
        return exists;
    }

    @Override
    public final void setParent(Component parent) {
        super.setParent(parent);

        installTarget = getInstallation();
        install();
        flushPreferences();
    }

    /**
     * An existing path is accepted as it is, without checking that it is a directory; only a
     * failed creation shows the error dialog.
     */
    protected boolean ensureDirectory(File dir) {
        if (!dir.exists()) {
            if (!createDirectories(dir)) {
                DialogUtil.showMessage(parent, FrontendMessages.getMessage("directory.creation.error.alert"),
                        FrontendMessages.buildText("ide.directory.creation.error.message", "The directory {0}\ncould not be created.").format(dir.getPath()),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Every file entry is extracted into dir and overwrites any existing file. Directory entries
     * are skipped because the parent folders are created per file.
     */
    protected void extractZip(File zipFile, File dir) throws IOException {
        ZipFile file = new ZipFile(zipFile);

        Enumeration<? extends ZipEntry> enu = file.entries();
        while (enu.hasMoreElements()) {
            ZipEntry entry = enu.nextElement();

            extractEntry(file, entry, dir, true);
        }
    }

    protected void extractEntry(ZipFile zipFile, ZipEntry entry, File dir, boolean replace) throws IOException {
        if (entry.isDirectory()) return;

        String name = entry.getName();
        File file = new File(dir, name);
        if (file.exists() && !replace) {
            return;
        }

        File parentDir = file.getParentFile();
        // Nested entries rely on this step. Only the directory passed to mkdirs is recorded, not
        // the intermediate directories it also creates.
        if (!parentDir.isDirectory()) {
            createDirectories(parentDir);
        }

        try (InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // The output stream has already created the file at this point, so it is recorded with
            // type file before its contents are copied.
            recordFile(file);

            FileUtils.copyStream(in, out);
        }
    }

    protected void copyFile(File src, File dst) throws IOException {
        // The copy is recorded only when FileUtils.copyFile returns without throwing.
        FileUtils.copyFile(src, dst);
        recordFile(dst);
    }

    protected boolean createDirectories(File parentDir) {
        // mkdirs returns false when the directory already exists, so an existing directory is
        // neither recorded nor reported as created.
        boolean b = parentDir.mkdirs();
        if (b) recordFile(parentDir);
        return b;
    }

    protected void recordFile(File file) {
        // The type comes from the path's current state, so a path that does not exist yet is
        // recorded as a file.
        String type = file.isDirectory() ? DIR_TYPE : FILE_TYPE;
        storeRecord(file, getPreferencesRoot(), type);
    }

    private void storeRecord(File file, Preferences rootNode, String type) {
        try {
            // Records are keyed by canonical path, so recording the same file twice updates one
            // node instead of adding a second one. A SecurityException is dropped silently, and
            // other failures are printed.
            String canonicalPath = file.getCanonicalPath();
            Preferences node = findOrCreateNode(canonicalPath, rootNode);
            node.put(TYPE_KEY, type);
            node.put(NAME_KEY, canonicalPath);
            node.put(ORIGIN_KEY, AgentJar.getBaseDir().getParent());
        } catch (SecurityException ex) {
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Preferences findOrCreateNode(String canonicalPath, Preferences rootNode) throws BackingStoreException {
        // Scans every child node and returns the one whose name value matches. Otherwise it
        // creates a child numbered one above the highest numeric child name; for example, children
        // 1, 2 and 5 give a new node 6, and no children give node 1. Non-numeric child names are
        // left out of the numbering, and their parse error is printed.
        int i = 0;
        String[] strings = rootNode.childrenNames();
        for (String str: strings) {
            Preferences node = rootNode.node(str);
            if (node.get(NAME_KEY, "").equals(canonicalPath))
                return node;

            try {
                i = Math.max(i, Integer.parseInt(str));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return rootNode.node(String.valueOf(i + 1));
    }

    private Preferences getPreferencesRoot() {
        // Because the tree depends on admin rights, records from an admin install and from a user
        // install end up in different stores.
        if (Util.hasFullAdminRights()) {
            return Preferences.systemRoot().node(integrationsPrefsPath);
        } else {
            return Preferences.userRoot().node(integrationsPrefsPath);
        }
    }

    protected boolean writeProperties(File dir) {
        // Creates or truncates zendeno.properties in dir and records it before writing. Any
        // IOException, including one caused by a missing dir, shows an error dialog and returns
        // false.
        File file = new File(dir, propertiesFileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            recordFile(file);
            Properties props = new Properties();
            props.setProperty(executableKey, getExecutablePath());
            props.setProperty(timestampKey, String.valueOf(Calendar.getInstance().getTimeInMillis()));
            // With a null comment, store writes only its date comment line before the properties.
            props.store(out, null);
            out.close();
            return true;
        } catch (IOException ex) {
            DialogUtil.showMessage(parent, FrontendMessages.getMessage("write.error.alert"),
                    FrontendMessages.getMessage("ide.properties.write.error.0", file.toString()),
                    JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            return false;
        }
    }

    protected void reportUndeleted(List<File> undeletable) {
        // An empty list shows nothing. Otherwise a single warning lists each path on its own line
        // between the two messages.
        if (undeletable.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(FrontendMessages.getMessage("plugin.files.could.not.be.deleted"));
            builder.append("\n\n");
            for (File file : undeletable) {
                builder.append(file.getPath());
                builder.append("\t\n");
            }
            builder.append("\n");
            builder.append(FrontendMessages.getMessage("delete.files.manually"));

            DialogUtil.showMessage(parent, FrontendMessages.getMessage("files.could.not.be.deleted.alert"), builder.toString(), JOptionPane.WARNING_MESSAGE);
        }
    }

    protected void deleteChildOrRecord(File parentDir, String childName, List<File> undeletable) {
        deleteOrRecord(new File(parentDir, childName), undeletable);
    }

    protected void deleteOrRecord(File file, List<File> undeletable) {
        // A missing file counts as already deleted; only an existing file whose deletion fails is
        // added to the list.
        if (file.exists() && !file.delete()) undeletable.add(file);
    }

}
