/*
 * Installs a profiler plugin into an IDE. Subclasses supply the product names, the default
 * directory and the settings object, and they run the whole flow from setParent. setParent stores
 * the parent component and creates the settings. This must come first, because the choosers and
 * directory checks read those settings. A chooser picks a target directory or a .app bundle, and
 * the chosen path is stored in settings. Subclasses then copy or extract plugin files and write a
 * properties file that names the profiler executable. Each file or directory created through these
 * helpers is recorded as a numbered Preferences node holding its type, canonical path and origin.
 */
package com.zendeno.frontend.ide;

import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.io.FileUtil;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.export.IdeIntegration;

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

public abstract class AbstractIdeIntegration
{
	/**
	 * Root Preferences path; each recorded file or directory becomes a numbered child node under
	 * it.
	 */
	private static final String PREFS_ROOT = "/com/zendeno/integrations/files";
	private static final String TYPE_KEY = "type";
	private static final String NAME_KEY = "name";
	private static final String ORIGIN_KEY = "origin";

	private static final String TYPE_DIR = "dir";
	private static final String TYPE_FILE = "file";

	/**
	 * Keys and file name of the properties file that writeProperties puts into the plugin
	 * directory.
	 */
	protected static final String EXECUTABLE_KEY = "zendenoExecutable";
	protected static final String TIMESTAMP_KEY = "timestamp";
	protected static final String PROPERTIES_FILE_NAME = "zendeno.properties";
	protected static final String FAILURE_TITLE = "IDE integration failed";
	protected static final String SUCCESS_TITLE = "IDE integration succeeded";

	protected int productCode;
	protected Component parentComponent;
	protected IdeIntegration settings;

	public AbstractIdeIntegration(int productCode) {
		this.productCode = productCode;
	}

	/**
	 * A BackingStoreException is swallowed, so a failed flush is never reported to the caller.
	 */
	public void flushPreferences()
	{
		try
		{
			getPreferences().flush();
		}
		catch (BackingStoreException e) {}
	}

	protected abstract String getProductName();

	protected abstract String getVersionName();

	protected abstract IdeIntegration createSettings();

	protected abstract String getDirectoryLabel();

	protected abstract File getDefaultDirectory();

	/**
	 * Returns true only when the user picks PROCEED in the dialog.
	 */
	protected boolean confirmNotRunning()
	{
		ProceedOption confirmOption = DialogUtil.showConfirmDialog(parentComponent, "Close " + getVersionName(), "If " + getVersionName() + " is currently running, " +
				"please close it before proceeding.", ProceedOption.PROCEED, ProceedOption.CANCEL, 2);
		return confirmOption.isProceed();
	}

	/**
	 * Subclasses return true to make selectAndRegister use a chooser filtered to .app bundles
	 * instead of a directory chooser.
	 */
	protected boolean usesAppBundle() {
		return false;
	}

	/**
	 * Returns false if the chooser is cancelled or the non-silent checkDirectoryExists rejects the
	 * choice, and that check shows its own message. The target directory is written to settings
	 * only after both steps pass.
	 */
	protected boolean selectAndRegister() {
		File targetDir = usesAppBundle() ? chooseAppBundle() : chooseDirectory();
		if (targetDir == null) {
			return false;
		}
		if (!checkDirectoryExists(targetDir, false)) {
			return false;
		}
		settings.setTargetDir(targetDir.toString());
		return true;
	}

	protected File chooseDirectory()
	{
		DirectoryChooser directoryChooser = DirectoryChooser.create()
				.parent(parentComponent)
				.title("Choose " + getVersionName() + " " + getDirectoryLabel())
				.fileHidingEnabled(false);
		// Preselects the remembered directory if it still passes the silent check; otherwise the
		// chooser starts at the subclass default, which may be null.
		File previousDirectory = getRememberedDirectory();
		if (previousDirectory != null) {
			directoryChooser.defaultSelectedFile(previousDirectory);
		} else {
			directoryChooser.currentDirectory(getDefaultDirectory());
		}
		if (!directoryChooser.select())
		{
			return null;
		}
		else
		{
			return directoryChooser.getSelectedDirectory();
		}
	}

	protected File chooseAppBundle() {
		FileChooser fileChooser = FileChooser.create()
				.parent(parentComponent)
				.title("Choose " + getVersionName() + " " + getDirectoryLabel())
				.fileHidingEnabled(false)
				.fileFilters(Collections.singletonList(new MultiFileFilter(".app", "App Bundle")));
		File previousDirectory = getRememberedDirectory();
		if (previousDirectory != null) {
			fileChooser.defaultSelectedFile(previousDirectory);
		} else {
			fileChooser.currentDirectory(getDefaultDirectory());
		}
		if (!fileChooser.select())
		{
			return null;
		}
		else
		{
			return fileChooser.getSelectedFile();
		}
	}

	/**
	 * An empty stored target directory means nothing is remembered; getTargetDir must not return
	 * null here, since length() is called on it.
	 */
	protected File getRememberedDirectory()
	{
		String targetDir = settings.getTargetDir();
		if (targetDir.length() > 0)
		{
			File file = new File(targetDir);
			// The check is silent, so a stale remembered path quietly falls back to the default
			// without showing a dialog.
			if (checkDirectoryExists(file, true))
			{
				return file;
			}
		}
		return null;
	}

	/**
	 * With silent set to true the error dialog is suppressed and only the boolean is returned;
	 * subclasses override this to apply stricter layout checks.
	 */
	protected boolean checkDirectoryExists(File directory, boolean silent)
	{
		boolean exists = directory.exists();
		if (!exists && !silent)
		{
			DialogUtil.showMessage(parentComponent, "Directory does not exist",
					"The directory " + directory.getPath() + "\n" +
					"does not exist.", 0);
		}
		return exists;
	}

	/**
	 * Must be called before any method that reads settings; subclasses extend it to run the whole
	 * install.
	 */
	public void setParent(Component parentComponent)
	{
		this.parentComponent = parentComponent;
		settings = createSettings();
	}

	protected boolean ensureDirectory(File dir)
	{
		// Returns true if the directory already exists or mkdirs creates it; otherwise an error
		// dialog is shown and false is returned.
		if (!dir.exists() && !createDirectories(dir))
		{
			DialogUtil.showMessage(parentComponent, "Directory creation error",
					"The directory " + dir.toString() + "\n" +
					"could not be created.", 0);
			return false;
		}
		return true;
	}

	/**
	 * Extracts every file entry into targetDirectory, overwriting existing files; the zip is
	 * closed even when an entry fails.
	 */
	protected void extractZip(File zipFile, File targetDirectory) throws IOException
	{
		ZipFile zip = new ZipFile(zipFile);
		try
		{
			Enumeration entries = zip.entries();
			while (entries.hasMoreElements())
			{
				extractEntry(zip, (ZipEntry) entries.nextElement(), targetDirectory, true);
			}
		}
		finally
		{
			zip.close();
		}
	}

	protected void extractEntry(ZipFile zipFile, ZipEntry entry, File destDirectory, boolean overWrite) throws IOException
	{
		// Directory entries are skipped because parents are created from each file entry's own
		// path; for example, entry a/b/c.jar creates target/a/b and then writes c.jar.
		if (entry.isDirectory())
		{
			return;
		}
		String entryName = entry.getName();
		File target = new File(destDirectory, entryName);
		// With overWrite false, an existing target file is left untouched.
		if (target.exists() && !overWrite)
		{
			return;
		}
		File parent = target.getParentFile();
		if (!parent.isDirectory())
		{
			// Only the deepest directory is recorded, even when mkdirs creates several levels at
			// once.
			createDirectories(parent);
		}
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = new BufferedInputStream(zipFile.getInputStream(entry));
			os = new BufferedOutputStream(new FileOutputStream(target));
			recordInstalled(target);
			FileUtil.copyStream(is, os);
		}
		finally
		{
			// Output is closed before input, and close failures are ignored so they do not replace
			// an exception thrown by the copy.
			try
			{
				if (os != null)
				{
					os.close();
				}
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	protected void copyFile(File srcFile, File destFile) throws IOException {
		FileUtil.copyFile(srcFile, destFile);
		recordInstalled(destFile);
	}

	protected boolean createDirectories(File dir)
	{
		// mkdirs returns false when the directory already exists, so only newly created
		// directories get recorded.
		boolean dirCreated = dir.mkdirs();
		if (dirCreated)
		{
			recordInstalled(dir);
		}
		return dirCreated;
	}

	protected void recordInstalled(File file)
	{
		// The type is decided when the call is made; a file that has just been opened for writing
		// exists as a regular file and is recorded as file.
		String type = file.isDirectory() ? TYPE_DIR : TYPE_FILE;
		recordFile(file, getPreferences(), type);
	}

	/**
	 * A SecurityException is ignored silently, while any other failure is only printed, so
	 * recording never interrupts an install.
	 */
	private void recordFile(File file, Preferences parent, String type)
	{
		try
		{

			// The canonical path serves as the identity, so one file reached through different
			// paths maps to a single node.
			String canonicalPath = file.getCanonicalPath();
			Preferences efficePrefs = findOrCreateNode(canonicalPath, parent);
			efficePrefs.put(TYPE_KEY, type);
			efficePrefs.put(NAME_KEY, canonicalPath);
			efficePrefs.put(ORIGIN_KEY, AttachPaths.getBaseDir().getParent());
		}
		catch (SecurityException se) {}
		catch (Exception p) { p.printStackTrace(); }
	}

	/**
	 * Reuses the child whose name value equals name; otherwise it creates a child one above the
	 * largest numeric child name. For example, children 1, 2 and 5 with no match give 6, and no
	 * children give 1; non-numeric child names are skipped for the maximum.
	 */
	private Preferences findOrCreateNode(String name, Preferences parent) throws BackingStoreException {
		String[] children = parent.childrenNames();
		int max = 0;
		for (String s : children) {
			Preferences node = parent.node(s);
			if (node.get(NAME_KEY, "").equals(name)) {
				return node;
			} else {
				try {
					max = Math.max(max, Integer.parseInt(s));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		}
		return parent.node(String.valueOf(max+1));
	}

	private Preferences getPreferences()
	{
		// Installs with full admin rights are recorded under the system Preferences root, all
		// others under the user root.
		if (Util.hasFullAdminRights())
		{
			return Preferences.systemRoot().node(PREFS_ROOT);
		}
		else
		{
			return Preferences.userRoot().node(PREFS_ROOT);
		}
	}

	/**
	 * Windows uses bin/zendeno.exe under the base directory. macOS uses zendeno.sh in the native
	 * bin directory, or the directory four levels above the base directory. Any other platform
	 * uses zendeno directly in the base directory.
	 */
	private String getExecutablePath()
	{
		final File bd = AttachPaths.getBaseDir();
		final String filename;
		if (PlatformUtils.current.isWindows())
		{
			filename = new File(AttachPaths.getBaseDir(), "bin/zendeno.exe").toString();
		}
		else if (PlatformUtils.current.isMac())
		{
			if (usesShellScript()) {
				filename = new File(AttachPaths.getNativeBinDir(false), "zendeno.sh").toString();
			} else {
				// the enclosing application bundle
				filename = AttachPaths.getBaseDir().getParentFile().getParentFile().getParentFile().getParentFile().toString();
			}
		}
		else
		{
			filename = new File(bd, "zendeno").toString();
		}
		return filename;
	}

	/**
	 * Returns false after showing an error dialog on any IOException; on success the file holds
	 * the executable path and the current time.
	 */
	protected boolean writeProperties(File targetDir)
	{
		File propertiesFile = new File(targetDir, PROPERTIES_FILE_NAME);
		try
		{
			OutputStream propertiesOutput = new FileOutputStream(propertiesFile);
			// The properties file is recorded as installed before its contents are stored.
			recordInstalled(propertiesFile);
			Properties props = new Properties();
			props.setProperty(EXECUTABLE_KEY, getExecutablePath());
			// The timestamp is milliseconds since the epoch, stored as a decimal string.
			String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
			props.setProperty(TIMESTAMP_KEY, timestamp);
			props.store(propertiesOutput, null);
			propertiesOutput.close();
			return true;
		}
		catch (IOException e)
		{
			DialogUtil.showMessage(parentComponent, "Write error",
					"Cannot write properties file:\n" +
							propertiesFile.toString(), 0);
			e.printStackTrace();
			return false;
		}
	}

	protected boolean usesShellScript() {
		return false;
	}

	protected void reportUndeletable(List<File> undeletableFiles)
	{
		// An empty list shows nothing; otherwise one dialog lists every path.
		if (undeletableFiles.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("The following old plugin files could not be deleted:\n\n");
			for (File undeletableFile : undeletableFiles)
			{
				sb.append(undeletableFile.getPath());
				sb.append("\t\n");
			}
			sb.append("\nPlease delete those files manually, otherwise the IDE integration will not work.");
			DialogUtil.showMessage(parentComponent, "Some files could not be deleted", sb.toString(), 2);
		}
	}

	protected void removeAll(File dir, List<String> children, List<File> undeletableFiles)
	{
		for (String child : children)
		{
			removeFile(dir, child, undeletableFiles);
		}
	}

	protected void removeFile(File dir, String child, List<File> undeletableFiles)
	{
		deleteOrRecord(new File(dir, child), undeletableFiles);
	}

	protected void deleteOrRecord(File file, List<File> undeletableFiles)
	{
		// A missing file counts as removed; only an existing file whose delete fails is collected.
		if (file.exists() && !file.delete())
		{
			undeletableFiles.add(file);
		}
	}

	protected void removeDirectory(File startDir, String childDir)
	{
		File dir = new File(startDir, childDir);
		// Only a directory is deleted, so a regular file with that name is left in place.
		if (dir.isDirectory())
		{
			FileUtil.deleteDirectory(dir);
		}
	}
}
