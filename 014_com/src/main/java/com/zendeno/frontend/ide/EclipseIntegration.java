/*
 * Installs the profiler plugin for the six Eclipse product codes, and all of them extract the same
 * archive. setParent runs the steps in order: create settings, confirm the IDE is closed, choose
 * and validate the installation directory, then install. Installing extracts the archive into a
 * com.zendeno.integrations.eclipse folder under dropins or plugins. It then writes
 * zendeno.properties into that folder, deletes cached contribution files in the runtime
 * configuration and reports success. On macOS from 4.5 on, an app bundle is chosen, and paths
 * resolve under Contents/Eclipse.
 */
package com.zendeno.frontend.ide;

import com.install4j.api.Util;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.IdeIntegration;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

public class EclipseIntegration extends AbstractIdeIntegration
{
	/**
	 * The codes are ordered, because comparisons against ECLIPSE_45 choose the bundle layout and
	 * the hint text.
	 */
	public static final int ECLIPSE_42 = 12;
	public static final int ECLIPSE_43 = 13;
	public static final int ECLIPSE_44 = 14;
	public static final int ECLIPSE_45 = 15;
	public static final int ECLIPSE_46 = 16;
	public static final int ECLIPSE_47 = 17;

	private static final String PLUGIN_PACKAGE = "com.zendeno.integrations.eclipse";
	private static final String PLUGIN_ARCHIVE_NAME = "eclipse42-zendeno.zip";
	private static final String CORE_RUNTIME_CONFIG_PATH = "configuration/org.eclipse.core.runtime";
	private static final String CONTRIBUTIONS_PREFIX = ".contributions.";
	private static final String CONTRIBUTORS_PREFIX = ".contributors.";

	private static final String CLEAN_HINT = "\n\nIt is advisable to start eclipse with the \"-clean\" command line parameter\nthe first time in order to force eclipse to detect new plugins.";

	private String pluginArchive;

	public EclipseIntegration(int productCode)
	{
		super(productCode);
		// Any other code throws, so every constructed instance has an archive name.
		switch (productCode)
		{
			case ECLIPSE_42:
			case ECLIPSE_43:
			case ECLIPSE_44:
			case ECLIPSE_45:
			case ECLIPSE_46:
			case ECLIPSE_47:
				pluginArchive = PLUGIN_ARCHIVE_NAME;
				break;
			default:
				throw new RuntimeException("Unknown product code: " + productCode);
		}
	}

	@Override
	protected String getDirectoryLabel()
	{
		return "installation directory";
	}

	@Override
	protected File getDefaultDirectory()
	{
		// No default start directory is supplied to the chooser.
		return null;
	}

	@Override
	protected boolean checkDirectoryExists(File directory, boolean checkExists)
	{
		// A folder whose only subdirectory is eclipse is resolved to it; for example, choosing
		// /opt containing only /opt/eclipse checks /opt/eclipse/plugins.
		directory = resolveInstallDir(directory);
		File pluginsDir = usesAppBundle() ? new File(directory, "Contents/Eclipse/plugins") : new File(directory, "plugins");
		// A directory is accepted if it has either a plugins or a dropins subdirectory; the second
		// parameter keeps the base meaning of silent, so true suppresses the dialog.
		if (!pluginsDir.exists() || !pluginsDir.isDirectory())
		{
			File dropinsDir = usesAppBundle() ? new File(directory, "Contents/Eclipse/dropins") : new File(directory, "dropins");
			if (!dropinsDir.exists() || !dropinsDir.isDirectory()) {
				if (!checkExists) {
					DialogUtil.showMessage(parentComponent, FAILURE_TITLE,
							"The directory " + directory.getPath() + " does not contain " +
									"a \"plugins\" or \"dropins\" subdirectory.",
							0);
				}
				return false;
			}
		}
		return super.checkDirectoryExists(directory, checkExists);
	}

	/**
	 * Applies only outside bundle mode; plain files are ignored, and any second subdirectory
	 * leaves the path unchanged.
	 */
	private File resolveInstallDir(File directory) {
		if (!usesAppBundle() && directory.isDirectory()) {
			File[] eclipseDirs = directory.listFiles(File::isDirectory);
			if (eclipseDirs != null && eclipseDirs.length == 1 && eclipseDirs[0].getName().equals("eclipse")) {
				directory = new File(directory, "eclipse");
			}
		}
		return directory;
	}

	private File getProductDir()
	{
		// Settings hold the directory as chosen, so it is resolved again on every use.
		return resolveInstallDir(new File(settings.getTargetDir()));
	}

	@Override
	public void setParent(Component parentComponent) {
		super.setParent(parentComponent);
		// Each step returns early on cancel or failure; the step that failed has already shown any
		// message.
		if (!confirmNotRunning()) {
			return;
		}
		if (!selectAndRegister()) {
			return;
		}
		installPlugin();
	}

	@Override
	protected boolean usesAppBundle() {
		// Bundle mode requires both macOS and Eclipse 4.5 or later.
		return Util.isMacOS() && productCode >= ECLIPSE_45;
	}

	@Override
	protected String getVersionName()
	{
		switch (productCode)
		{
			case ECLIPSE_42:
				return "Eclipse 4.2";
			case ECLIPSE_43:
				return "Eclipse 4.3";
			case ECLIPSE_44:
				return "Eclipse 4.4";
			case ECLIPSE_45:
				return "Eclipse 4.5";
			case ECLIPSE_46:
				return "Eclipse 4.6";
			case ECLIPSE_47:
				return "Eclipse 4.7";
			default:
				throw new RuntimeException("Unknown product code: " + productCode);
		}
	}

	@Override
	protected String getProductName()
	{
		return "Eclipse";
	}

	@Override
	protected IdeIntegration createSettings()
	{
		return ProfilerConfig.getInstance().getSettingsStore().getEclipseConfig();
	}

	private void installPlugin()
	{
		try
		{
			// The evaluation short-circuits, so zendeno.properties is written only after
			// extraction succeeded.
			if (!copyPlugin() || !registerPlugin())
			{
				return;
			}
		}
		catch (IOException e)
		{
			DialogUtil.showMessage(parentComponent, FAILURE_TITLE,
					"A IOException occurred while installing the " + getVersionName() + " plugin:\n" + e.getMessage(),
					0);
			return;
		}

		final String actionDescription;
		// Before 4.5 the clean hint is always shown; from 4.5 on it is left out in bundle mode.
		if (productCode < ECLIPSE_45) {
			actionDescription = "Window->Customize perspective->Command Groups Availability" + CLEAN_HINT;
		} else {
			actionDescription = "Window->Perspective->Customize Perspective->Action Set Availability" +
					(usesAppBundle() ? "" : CLEAN_HINT);
		}

		String actionLabel = "Profile";
		// Cached contribution files are deleted only after a successful install.
		cleanContributions();
		DialogUtil.showMessage(parentComponent, SUCCESS_TITLE,
				"The plugin installation was completed successfully.\n" +
						"You might need to enable the \"" + actionLabel + "\" actions in " +
						getVersionName() + " under\n\n" + actionDescription,
                1);
	}

	private File getDropinsDir(File productDir) {
		// Bundle mode always uses Contents/Eclipse/dropins; otherwise dropins is used when it
		// exists, and plugins when it does not.
		if (usesAppBundle()) {
			return new File(productDir, "Contents/Eclipse/dropins");
		}
		File dropIns = new File(productDir, "dropins");
		if (dropIns.exists()) {
			return dropIns;
		}
		return new File(productDir, "plugins");

	}

	private boolean copyPlugin() throws IOException
	{
		File productDir = getProductDir();
		File dropinsDir = getDropinsDir(productDir);
		File targetDir = new File(dropinsDir, PLUGIN_PACKAGE);
		File archive = new File(AttachPaths.getIntegrationsDir(), pluginArchive);
		// ensureDirectory shows its own error dialog before returning false.
		if (!ensureDirectory(targetDir))
		{
			return false;
		}
		extractZip(archive, targetDir);
		return true;
	}

	private boolean registerPlugin()
	{
		File dir = getProductDir();
		File dropinsDir = getDropinsDir(dir);
		File targetDir = new File(dropinsDir, PLUGIN_PACKAGE);
		// zendeno.properties is written into the same plugin folder that copyPlugin extracted
		// into.
		return writeProperties(targetDir);
	}

	private void cleanContributions()
	{
		// listFiles returns null when the configuration directory is missing, and then nothing is
		// deleted.
		File[] files = new File(getProductDir(), CORE_RUNTIME_CONFIG_PATH).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				String name = file.getName();
				// Only regular files whose names start with either prefix are deleted, and each
				// delete result is ignored.
				if (file.isFile() && (name.startsWith(CONTRIBUTIONS_PREFIX) || name.startsWith(CONTRIBUTORS_PREFIX)))
				{
					file.delete();
				}
			}
		}
	}
}
