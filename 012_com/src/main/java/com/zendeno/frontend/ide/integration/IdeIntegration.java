/*
 * Base for installers that hook the application into an external IDE. Subclasses supply the
 * product names and the PluginSource of saved directories. install(parent) must run first, because
 * it sets parentComponent and installPaths, which the dialogs and file helpers read. The helpers
 * ask the user to close the IDE and to confirm or choose the install directory, copy or unzip
 * files, write a properties file naming the launcher, and patch text files line by line. Files and
 * directories created through these helpers are recorded in both the user and the system
 * preference trees, under one node keyed by canonical path.
 */
package com.zendeno.frontend.ide.integration;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.app.common.io.IoUtil;
import com.welneria.framework.gui.AppFileChooser;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.integration.IntegrationFiles;
import com.zendeno.frontend.settings2.PluginSource;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class IdeIntegration
{
    /**
     * Variant selector passed in by the subclass; subclass switches map it to names and paths and
     * throw for codes they do not handle.
     */
    protected int productCode;
    protected Component parentComponent;
    /**
     * Saved directories for the IDE, set by install(); it stays null until then, so
     * confirmSavedDirectories and every path helper must run after install().
     */
    protected PluginSource installPaths;

    /**
     * Keys and file name used by writePropertiesFile; the file holds the launcher path and a write
     * timestamp.
     */
    protected static final String EXECUTABLE_KEY = "zendenoExecutable";
    protected static final String TIMESTAMP_KEY = "timestamp";
    protected static final String PROPERTIES_FILE_NAME = "zendeno.properties";

    public IdeIntegration(int productCode)
    {
        this.productCode = productCode;
    }

    /**
     * Each tree is flushed in its own try, so a failed user flush still lets the system flush run;
     * both failures are silently dropped.
     */
    public void flushPreferences()
    {
        try
        {
            getUserPrefs().flush();
        }
        catch (BackingStoreException exc)
        {
        }
        try
        {
            getSystemPrefs().flush();
        }
        catch (BackingStoreException exc)
        {
        }
    }

    protected abstract String getProductFamily();
    protected abstract String getProductDisplayName();
    protected abstract PluginSource createPaths();

    /**
     * Only answer 0, the first option "OK", lets the install go on; Cancel or any other returned
     * value stops it.
     */
    protected boolean confirmProcessRunning()
    {
        String product = getProductDisplayName();
        String options[] = { "OK", "Cancel" };
        int answer = FrontendUtil.askOption2(parentComponent,
          "If " + product + " is currently running, please close it now.",
          options, JOptionPane.WARNING_MESSAGE);
        return answer == 0;
    }

    protected boolean confirmSavedDirectories()
    {
        // A non-empty saved install dir can be reused: Yes (0) keeps it, No (1) opens the chooser,
        // and Cancel (2) or closing the dialog aborts. With nothing saved, the chooser is the only
        // way on.
        if (installPaths.getInstallDir().length() > 0)
        {
            String productFamily = getProductFamily();
            String options[] = { "Yes", "No", "Cancel" };
            int answer = FrontendUtil.askOption2(parentComponent,
              "Use saved " + productFamily + " directories ?\n\n" +
              "Installation directory: " + installPaths.getInstallDir() + getExtraInfo(), options,
              JOptionPane.QUESTION_MESSAGE);
            if (answer == 2 || answer == JOptionPane.CLOSED_OPTION) return false;
            if (answer == 1 && !chooseInstallDirectory()) return false;
        }
        else
        {
            if (!chooseInstallDirectory()) return false;
        }

        return true;
    }

    /**
     * Hook for extra lines in the reuse prompt; empty by default.
     */
    protected String getExtraInfo()
    {
        return "";
    }

    /**
     * Hook so a subclass can allow files, e.g. an application bundle, to be picked.
     */
    protected int getChooserSelectionMode()
    {
        return JFileChooser.DIRECTORIES_ONLY;
    }

    /**
     * Picks a directory, passes it through normalizeDirectory and stores its string form as the
     * install dir. Returns false if the dialog is not approved or normalization gives null; in
     * that case the saved dir is left as it was.
     */
    protected boolean chooseInstallDirectory()
    {
        String productName = getProductDisplayName();

        JFileChooser chooser = new AppFileChooser();
        chooser.setFileSelectionMode(getChooserSelectionMode());
        chooser.setDialogTitle("Choose " + productName + " install directory");
        if (chooser.showDialog(parentComponent, "Choose") != JFileChooser.APPROVE_OPTION) return false;
        File result = chooser.getSelectedFile();
        result = normalizeDirectory(result);
        if (result == null) return false;
        String installDir = result.toString();

        installPaths.setInstallDir(installDir);
        return true;
    }

    /**
     * Hook that lets a subclass map the chosen path to another one; returning null makes
     * chooseInstallDirectory fail.
     */
    protected File normalizeDirectory(File dir)
    {
        return dir;
    }

    /**
     * Subclasses call this before their own steps, so the parent and path config are in place for
     * every later dialog and path lookup.
     */
    public void install(Component parent)
    {
        this.parentComponent = parent;
        installPaths = createPaths();
    }

    /**
     * Create a directory if it doesn't exist and return if it succeeded.
     */
    protected boolean ensureDirectory(File dir)
    {
        if (dir.exists()) return true;
        if (createDirectory(dir)) return true;
        // The error is shown only when the directory neither exists nor could be made by
        // createDirectory, which also records it on success.
        FrontendUtil.showMessage(parentComponent,
          "The directory " + dir.toString() + "\n" + "could not be created.",
          JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /**
     * Extracts every entry into destDir with overwrite on; directory entries are skipped, and the
     * folders a file needs are made when that file is written.
     */
    protected void extractZip(File zipFile, File destDir) throws IOException
    {
        final ZipFile file = new ZipFile(zipFile);
        final Enumeration entries = file.entries();
        while (entries.hasMoreElements())
        {
            ZipEntry entry = (ZipEntry)entries.nextElement();
            extractEntry(file, entry, destDir, true);
        }
    }

    protected void extractEntry(final ZipFile zipFile, final ZipEntry entry, final File destDir,
            final boolean overwrite) throws IOException
    {
        if (entry.isDirectory())
            return;

        // The entry name may hold slashes and is resolved under destDir, e.g. entry a/b.xml with
        // destDir /x gives /x/a/b.xml.
        final String destFileName = entry.getName();
        final File destFile = new File(destDir, destFileName);
        if (destFile.exists() && !overwrite)
            return;
        
        final File destParent = destFile.getParentFile();
        // Missing parents are made through createDirectory, so they are recorded as installed too.
        if (!destParent.isDirectory())
            createDirectory(destParent);
        
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            is = zipFile.getInputStream(entry);
            fos = new FileOutputStream(destFile);
            // Recording happens once the output file is open and before the copy, so the file is
            // recorded even if the copy then throws.
            registerFile(destFile);
            IoUtil.copyStream(is, fos);
        }
        finally
        {
            // Close errors are swallowed so they do not replace an exception thrown by the copy.
            try
            {
                if (fos != null)
                    fos.close();
                if (is != null)
                    is.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }

    /**
     * The copy runs first, so dest is recorded only if IoUtil.copyFile returns normally.
     */
    protected void copyFile(File src, File dest) throws IOException
    {
        IoUtil.copyFile(src, dest);
        registerFile(dest);
    }

    /**
     * mkdirs makes all missing parents but only dir itself is recorded, and only when mkdirs
     * returns true; for an existing dir it returns false and nothing is recorded.
     */
    protected boolean createDirectory(File dir)
    {
        boolean result = dir.mkdirs();
        if (result) registerFile(dir);
        return result;
    }

    /*
     * Record in the preferences that this installer has backed up a file.
     */
    protected void recordBackup(File backupFile)
    {
        // The same entry, typed backup, goes into both the user and the system tree.
        recordInRegistry(backupFile, getUserPrefs(), "backup");
        recordInRegistry(backupFile, getSystemPrefs(), "backup");
    }

    /*
     * Record in the preferences that this installer has installed a file.
     */
    protected void registerFile(File installedFile)
    {
        // Type is decided at call time: dir for an existing directory, file for anything else,
        // including a path whose file is still empty.
        String type = installedFile.isDirectory() ? "dir" : "file";
        recordInRegistry(installedFile, getUserPrefs(), type);
        recordInRegistry(installedFile, getSystemPrefs(), type);
    }

    private void recordInRegistry(File file, Preferences prefs, final String type)
    {
        try
        {
            // The canonical path is the key, so different spellings of one path share a node;
            // origin is the parent of the app dir. Any exception, e.g. from the system tree, is
            // printed and ignored, so one tree can hold a record the other lacks.
            String canonicalPath = file.getCanonicalPath();
            Preferences node = findOrCreateNode(canonicalPath, prefs);
            node.put("type", type);
            node.put("name", canonicalPath);
            node.put("origin", FrontendApplication.getInstance().getAppDir().getParent());
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /*
     * Find a node with the given internal name, or create a new one if none
     * exists, find highest node number and append one.
     */
    private Preferences findOrCreateNode(String internalName, Preferences parent) throws BackingStoreException
    {
        // Children are numbered nodes. The first one whose name value equals the path is reused;
        // otherwise a new node one past the highest number is made, e.g. children 1, 2 and 5 give
        // 6. With no children the new node is 1, and non-numeric names only print a trace.
        int maxVal = 0;
        String[] kids = parent.childrenNames();
        for (String kid : kids) {
            Preferences node = parent.node(kid);
            if (node.get("name", "").equals(internalName)) return node;
            try {
                int kidInt = Integer.parseInt(kid);
                maxVal = Math.max(maxVal, kidInt);
            }
            catch (NumberFormatException exc) {
                exc.printStackTrace();
            }
        }
        return parent.node(String.valueOf(maxVal + 1));
    }

    private Preferences getSystemPrefs()
    {
        // Same node path in both roots; the system root is shared by all users, the user root is
        // per account.
        return Preferences.systemRoot().node("/com/zendeno/integrations/files");
    }

    private Preferences getUserPrefs()
    {
        return Preferences.userRoot().node("/com/zendeno/integrations/files");
    }

    /**
     * Launcher by platform: Windows gets an .exe in the app dir, the Aqua look and feel a .sh
     * script in the default platform dir, other systems an extension-less file in the app dir.
     */
    protected String getExecutablePath()
    {
        FrontendApplication application = FrontendApplication.getInstance();
        final File executableFile;
        File appDir = application.getAppDir();
        if (PlatformInfo.isWindows())
        {
            executableFile = new File(appDir, "zendeno.exe");
        }
        else if (PlatformInfo.isAquaLookAndFeel())
        {
            executableFile = new File(application.getDefaultPlatformDir(), "zendeno.sh");
        }
        else
        {
            executableFile = new File(appDir, "zendeno");
        }
        return executableFile.toString();
    }

    protected boolean writePropertiesFile(File dir)
    {
        // Overwrites any earlier properties file in dir with the launcher path and the current
        // time in epoch milliseconds. On IOException an error is shown and false returned, so
        // callers stop their install.
        File outFile = new File(dir, PROPERTIES_FILE_NAME);
        try
        {
            FileOutputStream fos = new FileOutputStream(outFile);
            registerFile(outFile);
            Properties props = new Properties();
            props.setProperty(EXECUTABLE_KEY, getExecutablePath());
            props.setProperty(TIMESTAMP_KEY, String.valueOf(Calendar.getInstance().getTimeInMillis()));
            props.store(fos, null);
            fos.close();
            return true;
        }
        catch (IOException exc)
        {
            FrontendUtil.showMessage(parentComponent, "Cannot write properties file:\n" + outFile.toString(),
              JOptionPane.ERROR_MESSAGE);
            exc.printStackTrace();
            return false;
        }
    }

    protected List<String> readLines(File inFile)
    {
        return IntegrationFiles.readLines(inFile, parentComponent);
    }

    protected boolean writeLines(List<String> lines, File outFile)
    {
        return IntegrationFiles.writeLines(lines, outFile, parentComponent, null);
    }

    /**
     * After next(), previousIndex() is the index of the element just returned, so this yields the
     * first line starting with prefix, or -1 if none does; elements must be Strings.
     */
    protected int indexOfLineStartingWith(List list, String prefix)
    {
        int usedIndex = -1;
        ListIterator it = list.listIterator();
        while (it.hasNext())
        {
            String currentString = (String)it.next();
            if (currentString.startsWith(prefix))
            {
                usedIndex = it.previousIndex();
                break;
            }
        }
        return usedIndex;
    }

    /**
     * Substring match, not whole-line: true as soon as any line contains data anywhere.
     */
    protected boolean containsLine(List<String> lines, String data)
    {
        for (String line : lines) {
            if (line.indexOf(data) > -1) return true;
        }
        return false;
    }

    /**
     * Removes in place through the iterator, so the list is changed safely while walking it; the
     * list must support remove.
     */
    protected void removeLinesContaining(List<String> lines, String data)
    {
        ListIterator it = lines.listIterator();
        while (it.hasNext())
        {
            String line = (String)it.next();
            if (line.indexOf(data) > -1)
            {
                it.remove();
            }
        }
    }

    protected void showInternalError()
    {
        FrontendUtil.showMessage(parentComponent,
          "An internal error has ocurred. Please check the error log file.",
          JOptionPane.ERROR_MESSAGE);
    }
}
