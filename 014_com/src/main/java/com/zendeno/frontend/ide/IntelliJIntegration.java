/*
 * Maps each of the three IntelliJ product codes to a plugin file in the integrations directory.
 * The 15 and 2016 jars are copied as they are, while the 2017 zip is extracted. setParent creates
 * settings, confirms the IDE is closed and lets the user choose a config directory, then calls
 * installPlugin. installPlugin first deletes known older plugin files from the config plugins
 * directory and, when set, from the installation's plugins directory. It then installs into the
 * config plugins directory derived from the chosen directory and writes zendeno.properties there.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Installs the IntelliJ IDEA plugin into the config plugins directory after removing known older
 * ZendeNo plugin files.
 */
public class IntelliJIntegration extends AbstractIdeIntegration {
	public static final int INTELLIJ_15 = 1;
	public static final int INTELLIJ_16 = 2;
	public static final int INTELLIJ_2017 = 3;

	private static final String JAR_15_NAME = "idea15-zendeno.jar";
	private static final String JAR_16_NAME = "idea16-zendeno.jar";
    private static final String ZIP_NAME = "idea-zendeno.zip";

	private String pluginFile;

	public IntelliJIntegration(int productCode) {
		super(productCode);
        // Any other code throws, so pluginFile is always set.
        switch (productCode) {
            case INTELLIJ_15:
                pluginFile = JAR_15_NAME;
                break;
            case INTELLIJ_16:
                pluginFile = JAR_16_NAME;
                break;
            case INTELLIJ_2017:
                pluginFile = ZIP_NAME;
                break;
            default:
                throw new RuntimeException("invalid product code");
        }
	}

	@Override
	protected String getDirectoryLabel()
	{
		return "config directory (.IntelliJ...)";
	}

	@Override
	protected File getDefaultDirectory()
	{
		// On macOS the search starts in Library/Application Support under the home folder,
		// elsewhere in the home folder itself.
		if (Util.isMacOS()) {
			return new File(System.getProperty("user.home"), "Library/Application Support");
		} else {
			return new File(System.getProperty("user.home"));
		}
	}

	@Override
	protected File getRememberedDirectory() {
		// The stored target directory is ignored; the directory is derived from the default
		// location on every call.
		File rememberedDirectory = getDefaultDirectory();

		File productDir = new File(rememberedDirectory, getProductDirName());
		// If the exact product directory is missing, the last candidate in lexical order whose
		// name starts with it is used. For example, .IntelliJIdea2017.1 and .IntelliJIdea2017.2
		// give .IntelliJIdea2017.2. With no candidates the missing exact path is returned.
		if (!productDir.exists()) {
			String[] candidates = rememberedDirectory.list((dir, name) -> name.startsWith(getProductDirName()));
			if (candidates != null) {
				List<String> candidateList = new ArrayList<>(Arrays.asList(candidates));
				if (candidateList.size() > 0) {
					Collections.sort(candidateList);
					return new File(rememberedDirectory, candidateList.get(candidateList.size() - 1));
				}
			}
		}
		return productDir;
	}

	@Override
	public void setParent(Component parentComponent) {
		super.setParent(parentComponent);
		if (!confirmNotRunning()) {
			return;
		}
		if (!selectAndRegister()) {
			return;
		}
		installPlugin();
	}

	@Override
	protected String getVersionName()
	{
		switch (productCode)
		{
			case INTELLIJ_15:
				return "IntelliJ IDEA 15";
			case INTELLIJ_16:
				return "IntelliJ IDEA 2016.1/2";
			case INTELLIJ_2017:
				return "IntelliJ IDEA 2017.x";
			default:
                throw new RuntimeException("Unknown product code: " + productCode);
		}
	}

	@Override
	protected String getProductName() {
		return "IntelliJ IDEA";
	}

	@Override
	protected IdeIntegration createSettings()
	{
		return ProfilerConfig.getInstance().getSettingsStore().getIdeaConfig();
	}

	private void installPlugin()
	{
		// Cleanup runs before the target check, and undeletable files are reported but do not stop
		// the install.
		removeOldPlugins();

		File targetDir = getConfigPluginsDir();
		// The config plugins directory must already exist; it is never created here.
		if (!targetDir.isDirectory())
		{
			DialogUtil.showMessage(parentComponent, FAILURE_TITLE, "The directory " + targetDir.getPath() + " does not exist", 0);
			return;
		}
		try
		{
			switch (productCode) {
				case INTELLIJ_15:
				case INTELLIJ_16:
					copyPluginInto(targetDir);
					break;
				case INTELLIJ_2017:
					extractZip(getPluginArchive(), targetDir);
					break;
				default:
					throw new RuntimeException("Unknown product code: " + productCode);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			DialogUtil.showMessage(parentComponent, FAILURE_TITLE,
					"A IOException occurred while installing the " + getVersionName() + " plugin:\n" + e.getMessage(),
					0);
			return;
		}
		// zendeno.properties goes into the same directory as the plugin, and success is reported
		// only after it is written.
		if (!writeProperties(targetDir))
		{
			return;
		}
		DialogUtil.showMessage(parentComponent, SUCCESS_TITLE,
				"The plugin installation was completed successfully.",
				1);
	}

    private void removeOldPlugins() {
        List<File> undeletableFiles = new ArrayList<>();
		collectStaleFiles(getConfigPluginsDir(), undeletableFiles);
		String installDir = settings.getInstallDir();
		// The installation's plugins directory is cleaned only when an install directory is set in
		// settings.
		if (installDir != null) {
			collectStaleFiles(new File(installDir, "plugins"), undeletableFiles);
		}
        reportUndeletable(undeletableFiles);
    }

    private File getConfigPluginsDir() {
		String targetDir = settings.getTargetDir();
		// On macOS the chosen directory is itself the plugins directory; elsewhere, choosing
		// ~/.IntelliJIdea2017 gives ~/.IntelliJIdea2017/config/plugins.
		if (Util.isMacOS()) {
			return new File(targetDir);
		} else {
			return new File(targetDir, "config/plugins");
		}
	}

    private String getProductDirName() {
        switch (productCode) {
            case INTELLIJ_15:
                return ".IntelliJIdea15";
            case INTELLIJ_16:
                return ".IntelliJIdea2016";
            case INTELLIJ_2017:
                return ".IntelliJIdea2017";
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private List<File> collectStaleFiles(File pluginsDir, List<File> undeletableFiles)
    {
		// The ZendeNo directory is deleted without being reported when that fails; only the
		// named files and the ZendeNo_ entries end up in undeletableFiles.
		removeDirectory(pluginsDir, "ZendeNo");
		// This list includes zendeno.properties and the 15 and 2016 jars, so a reinstall always
		// replaces them.
		removeAll(pluginsDir, Arrays.asList("zendeno.properties",
                "idea-zendeno.jar",
                "idea3-zendeno.jar",
				"idea4-zendeno.jar",
				"idea5-zendeno.jar",
				"idea6-zendeno.jar",
				"idea7-zendeno.jar",
				"idea8-zendeno.jar",
				"idea9-zendeno.jar",
				"idea10-zendeno.jar",
				"idea11-zendeno.jar",
				"idea12-zendeno.jar",
				"idea13-zendeno.jar",
				"idea14-zendeno.jar",
				"idea15-zendeno.jar",
				"idea16-zendeno.jar"), undeletableFiles);

		// list returns null when the plugins directory does not exist, and then the prefix scan is
		// skipped.
		String[] children = pluginsDir.list();
		if (children != null)
		{
			for (String child : children)
			{
				// The check is case-sensitive, so names like zendeno_x are left in place.
				if (child.startsWith("ZendeNo_"))
				{
					removeFile(pluginsDir, child, undeletableFiles);
				}
			}
		}
		// Returns the same list it was given, now extended with the paths that could not be
		// deleted.
		return undeletableFiles;
	}

	private void copyPluginInto(File configPluginsDir) throws IOException {
		File pluginArchive = getPluginArchive();
		File targetFile = new File(configPluginsDir, pluginFile);
		// copyFile records the copied jar as an installed file.
		copyFile(pluginArchive, targetFile);
	}

	private File getPluginArchive() {
		return new File(AttachPaths.getIntegrationsDir(), pluginFile);
	}
}
