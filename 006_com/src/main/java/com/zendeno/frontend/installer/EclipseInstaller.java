/*
 * Installs the ZendeNo Eclipse plugin into an Eclipse installation the user picks. The constructor
 * maps the product code to an archive name, and attach runs the flow: inherited setup, a prompt to
 * close Eclipse, the directory choice, then installPlugin. installPlugin unpacks the archive into
 * the plugin folder and writes the properties file beside it. It then deletes the .contributions.
 * and .contributors. files under the runtime configuration directory and shows the post-install
 * hints. Each step recomputes the plugin folder from the stored target directory, so the archive
 * and the properties file land in the same place.
 */
package com.zendeno.frontend.installer;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.IdeConfig;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class EclipseInstaller extends IntegrationInstaller {
	/**
	 * Product codes are compared by value: installPlugin and getPluginDirectory treat codes below
	 * ECLIPSE_35 or ECLIPSE_34 as older releases, so the numeric order of these constants matters.
	 */
	public static final int ECLIPSE_33 = 6;
	public static final int ECLIPSE_34 = 8;
	public static final int ECLIPSE_35 = 9;
	public static final int ECLIPSE_36 = 10;
	public static final int ECLIPSE_37 = 11;
	public static final int ECLIPSE_42 = 12;
	public static final int ECLIPSE_43 = 13;

	private static final String PLUGIN_DIR_NAME = "com.zendeno.integrations.eclipse";
	private static final String ECLIPSE33_ARCHIVE = "eclipse33-zendeno.zip";
	private static final String ECLIPSE34_ARCHIVE = "eclipse34-zendeno.zip";
	private static final String ECLIPSE35_ARCHIVE = "eclipse35-zendeno.zip";
	private static final String ECLIPSE36_ARCHIVE = "eclipse36-zendeno.zip";
	private static final String ECLIPSE42_ARCHIVE = "eclipse42-zendeno.zip";
	private static final String RUNTIME_CONFIG_PATH = "configuration/org.eclipse.core.runtime";
	private static final String CONTRIBUTIONS_PREFIX = ".contributions.";
	private static final String CONTRIBUTORS_PREFIX = ".contributors.";

	/**
	 * Set once by the constructor; 3.6 and 3.7 share one archive, as do 4.2 and 4.3.
	 */
	private String archiveName;

	public EclipseInstaller(int productCode) {
		super(productCode);
		switch (productCode) {
			case ECLIPSE_33:
				archiveName = ECLIPSE33_ARCHIVE;
				break;
			case ECLIPSE_34:
				archiveName = ECLIPSE34_ARCHIVE;
				break;
			case ECLIPSE_35:
				archiveName = ECLIPSE35_ARCHIVE;
				break;
			case ECLIPSE_36:
			case ECLIPSE_37:
				archiveName = ECLIPSE36_ARCHIVE;
				break;
			case ECLIPSE_42:
			case ECLIPSE_43:
				archiveName = ECLIPSE42_ARCHIVE;
				break;
			default:
				// Unknown codes fail here, so every constructed installer has a non-null archive
				// name.
				throw new RuntimeException("Unknown product code: " + productCode);
		}
	}

	@Override
	protected String getInstallDirLabel() {
		return "installation directory";
	}

	@Override
	protected File getDefaultDirectory() {
		return null;
	}

	@Override
	protected boolean checkDirectoryExists(File file, boolean silent) {
		// Requires a plugins subdirectory before falling back to the base existence check.
		File pluginsDir = new File(file, "plugins");
		if (!pluginsDir.exists() || !pluginsDir.isDirectory()) {
			FrontendUtil.showMessage(parent,
					"The directory " + file.getPath() + " does not contain " + "a \"plugins\" subdirectory.",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return super.checkDirectoryExists(file, silent);
	}

	@Override
	public void attach(Component parent) {
		// Must run first, because it sets parent and settings, which the dialogs and
		// chooseInstallDirectory read.
		super.attach(parent);
		if (!confirmProcessClosed()) {
			return;
		}
		if (!chooseInstallDirectory()) {
			return;
		}
		installPlugin();
	}

	@Override
	protected String getProductDisplayName() {
		switch (productCode) {
			case ECLIPSE_33:
				return "Eclipse 3.3";
			case ECLIPSE_34:
				return "Eclipse 3.4";
			case ECLIPSE_35:
				return "Eclipse 3.5";
			case ECLIPSE_36:
				return "Eclipse 3.6";
			case ECLIPSE_37:
				return "Eclipse 3.7";
			case ECLIPSE_42:
				return "Eclipse 4.2";
			case ECLIPSE_43:
				return "Eclipse 4.3";
		}
		throw new RuntimeException("Unknown product code: " + productCode);
	}

	@Override
	protected String getProductName() {
		return "Eclipse";
	}

	@Override
	protected IdeConfig getSettings() {
		return ConfigStore.getInstance().getOptionsStore().getEclipseConfig();
	}

	private void installPlugin() {
		try {
			if (!copyPluginArchive()) {
				return;
			}
			if (!writePluginProperties()) {
				return;
			}
		} catch (IOException e) {
			FrontendUtil.showMessage(parent,
				"A IOException occurred while installing the " + getProductDisplayName() + " plugin:\n" + e.getMessage(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		String message;
		// Codes 6 (3.3) and 8 (3.4) are below ECLIPSE_35 (9) and get the older menu path plus the
		// full-SDK note.
		if (productCode < EclipseInstaller.ECLIPSE_35) {
			message = "<b>Window->Customize perspective->Command</b><br>" +
				"<br>It is advisable to start eclipse with the <b>-clean</b> command line parameter<br>" +
				"the first time in order to force eclipse to detect new plugins.<br>" +
				"<br>Please make sure that you use the full eclipse SDK. The ZendeNo integration<br>" +
				"does not work with partial eclipse installations.";
		}
		else {
			message = "<b>Window->Customize perspective->Command Groups Availability</b><br>" +
				"<br>It is advisable to start eclipse with the <b>-clean</b> command line parameter<br>" +
				"the first time in order to force eclipse to detect new plugins.<br>";
		}
		String profileName = "Profile";
		// Reached only after both the archive copy and the properties write succeeded.
		clearEclipseCache();
		FrontendUtil.showMessage(parent, "<html>The plugin installation was completed successfully.<br>" +
			"You might need to enable the \"" + profileName + "\" actions in " + getProductDisplayName() + " under<br>" +
				"<br>" + message,
				JOptionPane.INFORMATION_MESSAGE);
	}

	private File getPluginDirectory(File targetDir) {
		File newStyleDir = new File(targetDir, "dropins");
		// For 3.3 (code 6 < 8) the plugins directory is always used; from 3.4 on, dropins is used
		// only if it already exists.
		if (productCode < EclipseInstaller.ECLIPSE_34 || !newStyleDir.exists()) {
			return new File(targetDir, "plugins");
		}
		return newStyleDir;
	}

	private boolean copyPluginArchive() throws IOException {
		File targetDir = new File(settings.getTargetDir());
		File pluginsDir = getPluginDirectory(targetDir);
		File pluginDir = new File(pluginsDir, PLUGIN_DIR_NAME);
		File archive = new File(FrontendApplication.getInstance().getIntegrationsDir(), archiveName);
		// Creating the folder through ensureDirectory records it and shows an error dialog when
		// creation fails.
		if (!ensureDirectory(pluginDir)) {
			return false;
		}
		// Existing files are overwritten because extractZip passes replaceExisting as true.
		extractZip(archive, pluginDir);
		return true;
	}

	private boolean writePluginProperties() {
		File targetDir = new File(settings.getTargetDir());
		File pluginsDir = getPluginDirectory(targetDir);
		File pluginDir = new File(pluginsDir, PLUGIN_DIR_NAME);
		return writeProperties(pluginDir);
	}

	private void clearEclipseCache() {
		File baseDir = new File(settings.getTargetDir(), RUNTIME_CONFIG_PATH);
		// listFiles returns null when the directory is missing, in which case nothing is deleted.
		File[] files = baseDir.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				// Only plain files whose names start with either prefix are deleted, and the
				// result of delete is not checked.
				if (file.isFile() && (name.startsWith(CONTRIBUTIONS_PREFIX) || name.startsWith(CONTRIBUTORS_PREFIX))) {
					file.delete();
				}
			}
		}
	}
}
