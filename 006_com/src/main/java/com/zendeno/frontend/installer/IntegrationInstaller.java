/*
 * Base for IDE plugin installers: subclasses supply names, settings and a default directory, while
 * this class runs the shared dialogs and file work. attach must be called first because it sets
 * the dialog parent and the settings object that directory choice and target lookups read. Each
 * directory, extracted file, copied file and properties file created through these helpers is
 * recorded in both the user and the system preference tree under one node path, as a numbered
 * child holding type, canonical name and origin. Line-list and delete helpers let subclasses edit
 * configuration files or remove old plugin files, collecting any that could not be deleted for
 * reportUndeletedFiles.
 */
package com.zendeno.frontend.installer;

import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.agent.FileHelper;
import com.zendeno.settings.IdeConfig;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

public abstract class IntegrationInstaller {
	private static final String FILES_NODE_PATH = "/com/zendeno/integrations/files";
	private static final String TYPE_KEY = "type";
	private static final String NAME_KEY = "name";
	private static final String ORIGIN_KEY = "origin";
	private static final String DIR_TYPE = "dir";
	private static final String FILE_TYPE = "file";
	private static final String BACKUP_TYPE = "backup";

	protected int productCode;
	protected Component parent;
	protected IdeConfig settings;

	protected static final String EXECUTABLE_KEY = "zendenoExecutable";
	protected static final String TIMESTAMP_KEY = "timestamp";
	protected static final String PROPERTIES_FILE_NAME = "zendeno.properties";

	public IntegrationInstaller(int productCode) {
		this.productCode = productCode;
	}

	/**
	 * Flush failures are ignored per tree, so a failure in the user tree does not stop the system
	 * tree from being flushed.
	 */
	public void flushPreferences() {
		try {
			getUserPreferences().flush();
		} catch (BackingStoreException e) {
			// ignore
		}
		try {
			getSystemPreferences().flush();
		} catch (BackingStoreException e) {
			// ignore
		}
	}

	protected abstract String getProductName();

	protected abstract String getProductDisplayName();

	protected abstract IdeConfig getSettings();

	protected abstract String getInstallDirLabel();

	protected abstract File getDefaultDirectory();

	protected boolean confirmProcessClosed() {
		String productDisplayName = getProductDisplayName();
		String message = "If " + productDisplayName + " is currently running, please close it before proceeding.";
		ProceedCancelChoice choice = (ProceedCancelChoice) FrontendUtil.askEnumOption(
			parent,
			message,
			ProceedCancelChoice.PROCEED,
			ProceedCancelChoice.CANCEL,
			JOptionPane.WARNING_MESSAGE
		);
		// Returns true only when the user picked PROCEED.
		return choice.isProceed();
	}

	protected String getAdditionalInfo() {
		return "";
	}

	protected boolean chooseInstallDirectory() {
		String productDisplayName = getProductDisplayName();

		JFileChooser chooser = new AppFileChooser();
		// FILES_ONLY (0) plus DIRECTORIES_ONLY (1) is 1, which is DIRECTORIES_ONLY, so only
		// directories can be selected.
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY + JFileChooser.DIRECTORIES_ONLY);

		File file = getStoredDirectory();
		if (file != null) {
			// A stored directory that still passes the check is preselected; otherwise the chooser
			// opens in the subclass default, and a null default gives the chooser's usual starting
			// directory.
			chooser.setSelectedFile(file);
		} else {
			chooser.setCurrentDirectory(getDefaultDirectory());
		}

		chooser.setDialogTitle("Choose " + productDisplayName + " " + getInstallDirLabel());
		chooser.setFileHidingEnabled(false);

		int result = chooser.showDialog(parent, "Choose");

		if (result != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		file = chooser.getSelectedFile();
		if (!checkDirectoryExists(file, false)) {
			return false;
		}
		// The chosen directory is stored in the settings only after it passes the non-silent
		// check.
		settings.setTargetDir(file.toString());

		return true;
	}

	protected File getStoredDirectory() {
		String path = settings.getTargetDir();
		// An empty stored path yields null without touching the file system.
		if (path.length() > 0) {
			File file = new File(path);
			// The check is silent, so an outdated stored path quietly falls back to the default
			// directory.
			if (checkDirectoryExists(file, true)) {
				return file;
			}
		}
		return null;
	}

	protected boolean checkDirectoryExists(File file, boolean silent) {
		boolean result = file.exists();
		if (!result) {
			if (!silent) {
				FrontendUtil.showMessage(parent,
						"The directory " + file.getPath() + "\n" +
						"does not exist.",
						JOptionPane.ERROR_MESSAGE);
			}
		}
		return result;
	}

	public void attach(Component parent) {
		this.parent = parent;
		this.settings = getSettings();
	}

	protected boolean ensureDirectory(File file) {
		if (!file.exists()) {
			// Goes through createDirectories so a newly created directory is recorded in the
			// preference trees.
			if (!createDirectories(file)) {
				FrontendUtil.showMessage(parent,
					"The directory " + file.toString() + "\n" +
					"could not be created.",
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	protected void extractZip(File in, File out) throws IOException {
		ZipFile zipFile = new ZipFile(in);
		for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			// replaceExisting true makes every archive entry overwrite an existing file.
			extractEntry(zipFile, entry, out, true);
		}
	}

	protected void extractEntry(ZipFile zipFile, ZipEntry entry, File out, boolean replaceExisting) throws IOException {
		// Directory entries are skipped; parent directories are created from file entries instead.
		if (entry.isDirectory()) {
			return;
		}
		String name = entry.getName();
		// Entry names are resolved under out, keeping the archive's folder layout.
		File destFile = new File(out, name);
		if (!destFile.exists() || replaceExisting) {
			File parentFile = destFile.getParentFile();
			if (!parentFile.isDirectory()) {
				createDirectories(parentFile);
			}
			InputStream in = null;
			OutputStream out2 = null;
			try {
				in = new BufferedInputStream(zipFile.getInputStream(entry));
				out2 = new BufferedOutputStream(new FileOutputStream(destFile));
				// Recorded after the output stream has created the file, so isDirectory is false
				// and it is typed as a file.
				recordInstalledFile(destFile);
				FileUtils.copyStream(in, out2);
			} finally {
				try {
					if (out2 != null) {
						out2.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException ignore) {
				}
			}
		}
	}

	protected void copyFile(File source, File dest) throws IOException {
		FileUtils.copyFile(source, dest);
		recordInstalledFile(dest);
	}

	protected boolean createDirectories(File file) {
		boolean result = file.mkdirs();
		if (result) {
			// Only the leaf directory is recorded, and only when mkdirs actually created it; an
			// already existing directory returns false and is not recorded.
			recordInstalledFile(file);
		}
		return result;
	}

	protected void recordBackup(File file) {
		putPreferenceEntry(file, getUserPreferences(), BACKUP_TYPE);
		putPreferenceEntry(file, getSystemPreferences(), BACKUP_TYPE);
	}

	protected void recordInstalledFile(File file) {
		String type = file.isDirectory() ? DIR_TYPE : FILE_TYPE;
		putPreferenceEntry(file, getUserPreferences(), type);
		putPreferenceEntry(file, getSystemPreferences(), type);
	}

	/**
	 * Writes type, canonical name and the parent of the install directory as origin. A
	 * SecurityException is dropped silently, while other exceptions are printed and also skipped.
	 */
	private void putPreferenceEntry(File file, Preferences root, String typeValue) {
		try {
			String name = file.getCanonicalPath();
			Preferences prefs = findOrCreateNode(name, root);
			prefs.put(TYPE_KEY, typeValue);
			prefs.put(NAME_KEY, name);
			prefs.put(ORIGIN_KEY, FrontendApplication.getInstance().getInstallDir().getParent());
		} catch (SecurityException ignore) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the child whose name entry equals name, otherwise a new child named one above the
	 * highest numeric child name. Example: children 1, 2 and 5 with no match give node 6;
	 * non-numeric names are printed and left out of the maximum.
	 */
	private Preferences findOrCreateNode(String name, Preferences root) throws BackingStoreException {
		String[] childrenNames = root.childrenNames();
		int max = 0;
		for (String child : childrenNames) {
			Preferences node = root.node(child);
			if (node.get(NAME_KEY, "").equals(name)) {
				return node;
			}
			try {
				max = Math.max(max, Integer.parseInt(child));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return root.node(String.valueOf(max + 1));
	}

	private Preferences getSystemPreferences() {
		return Preferences.systemRoot().node(FILES_NODE_PATH);
	}

	private Preferences getUserPreferences() {
		return Preferences.userRoot().node(FILES_NODE_PATH);
	}

	protected String getExecutablePath() {
		FrontendApplication application = FrontendApplication.getInstance();
		File zendenoExe;
		File installDir = application.getInstallDir();
		// Windows uses installDir/zendeno.exe, macOS binDir/zendeno.sh and other systems
		// installDir/zendeno.
		if (SystemUtil.isWindows()) {
			zendenoExe = new File(installDir, "zendeno.exe");
		} else if (SystemUtil.isMacOs()) {
			zendenoExe = new File(application.getBinDir(), "zendeno.sh");
		} else {
			zendenoExe = new File(installDir, "zendeno");
		}
		return zendenoExe.toString();
	}

	protected boolean writeProperties(File dest) {
		File outFile = new File(dest, PROPERTIES_FILE_NAME);
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(outFile);
			// Recorded right after the stream created the file, so it is typed as a file even if
			// writing later fails.
			recordInstalledFile(outFile);
			Properties properties = new Properties();
			properties.setProperty(EXECUTABLE_KEY, getExecutablePath());
			// Timestamp is milliseconds since the epoch at write time.
			properties.setProperty(TIMESTAMP_KEY, String.valueOf(Calendar.getInstance().getTimeInMillis()));
			properties.store(outputStream, null);
			outputStream.close();
			return true;
		}
		catch (IOException e) {
			FrontendUtil.showMessage(parent, 
				"Cannot write properties file:\n" + outFile.toString(), 
				JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		}
	}

	@SuppressWarnings({"unchecked"})
	protected List readFileList(File listFile) {
		return FileHelper.readLines(listFile, parent);
	}

	protected boolean writeFileList(List fileList, File listFile) {
		return FileHelper.writeLines(fileList, listFile, parent, null);
	}

	protected int indexOfPrefix(List ikeFlags, String prefix) {
		for (ListIterator it = ikeFlags.listIterator(); it.hasNext();) {
			String line = (String) it.next();
			if (line.startsWith(prefix)) {
				// previousIndex after next is the index of the element just matched. Example: for
				// [a, bx] and prefix b it returns 1; -1 when nothing matches.
				return it.previousIndex();
			}
		}
		return -1;
	}

	protected boolean containsEntry(List ikeFlags, String entry) {
		for (Object o : ikeFlags) {
			String line = (String) o;
			// Substring match, not whole-line equality.
			if (line.contains(entry)) {
				return true;
			}
		}
		return false;
	}

	protected void removeEntriesContaining(List ikeFlags, String entry) {
		for (ListIterator it = ikeFlags.listIterator(); it.hasNext();) {
			String line = (String) it.next();
			if (line.contains(entry)) {
				// Removes every matching line through the iterator, so the list must support
				// removal.
				it.remove();
			}
		}
	}

	protected void showInternalError() {
		FrontendUtil.showMessage(parent, "An internal error has occurred. Please check the error log file.",
			JOptionPane.ERROR_MESSAGE);
	}

	protected void reportUndeletedFiles(List undeleted) {
		// An empty list shows no dialog.
		if (undeleted.size() > 0) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("<html>The following old plugin files could not be deleted:<br><br>");
			for (Object f : undeleted) {
				File file = (File) f;
				buffer.append("&bull; ");
				buffer.append(file.getPath());
				buffer.append("<br>");
			}
			buffer.append("<br>Please delete those files manually, otherwise the IDE integration will not work.");
			FrontendUtil.showMessage(parent, buffer.toString(), JOptionPane.WARNING_MESSAGE);
		}
	}

	protected void deleteAllNamed(File pluginsDir, List pluginNames, List undeleted) {
		for (Object pluginName : pluginNames) {
			String pluginFileName = (String) pluginName;
			deleteNamedOrRecord(pluginsDir, pluginFileName, undeleted);
		}
	}

	protected void deleteNamedOrRecord(File pluginsDir, String pluginFileName, List undeleted) {
		File pluginFile = new File(pluginsDir, pluginFileName);
		deleteOrRecord(pluginFile, undeleted);
	}

	protected void deleteOrRecord(File pluginFile, List undeleted) {
		// Missing files are skipped; only a failed delete of an existing file is added to
		// undeleted.
		if (pluginFile.exists()) {
			if (!pluginFile.delete()) {
				undeleted.add(pluginFile);
			}
		}
	}
}
