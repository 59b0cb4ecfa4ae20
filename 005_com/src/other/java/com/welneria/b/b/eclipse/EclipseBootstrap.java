/*
 * Starts an embedded Eclipse runtime once, exposes a CompletionProvider loaded inside it, and
 * later shuts it down. start creates a data directory with a copied config.ini and a locked
 * workspace, launches Eclipse, then loads JdtSourceAnalyzer through a PluginClassLoader whose
 * parent is the loader returned by EclipseStarter.run. All state lives in static fields, so
 * isRunning, getInstance and shutdown act on one shared instance, which stays null until the
 * analyzer has been constructed.
 */
package com.welneria.b.b.eclipse;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.editor.completion.CompletionProvider;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.WaitDialogs;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.internal.location.LocationHelper;
import org.eclipse.osgi.internal.location.Locker;

public class EclipseBootstrap {

	private static CompletionProvider instance;
	private static final String configFileName = "config.ini";
	private static Locker locker;
	private static File dataDir;
	/**
	 * True only when the temporary data directory was created by mkdir, so cleanupDataDir deletes
	 * only that one and never the fallback inside the workspace.
	 */
	private static boolean started;

	public static boolean isRunning() {
		return instance != null;
	}

	public static CompletionProvider getInstance() {
		return instance;
	}

	public static void shutdown() {
		// Stops the runtime before deleting its data directory while a wait dialog is shown;
		// exceptions from stopEclipse are printed and swallowed there.
		WaitDialogs.runWaitingQuietly(() -> {
			stopEclipse();
			cleanupDataDir();
			return null;
		}, EditorMessages.getString("shutting.down.label"), BaseFrame.getLastActiveFrame());
	}

	public static void cleanupDataDir() {
		if (started) {
			FileUtils.deleteRecursively(dataDir);
		}
	}

	private static void stopEclipse() {
		try {
			EclipseStarter.shutdown();
			if (locker != null) {
				locker.release();
			}
			// Cleared only after shutdown and lock release succeed; on an exception the instance
			// stays set and isRunning still returns true.
			instance = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void start(File workspace, File configDir) throws Exception {
		// Does nothing when an instance already exists.
		if (instance == null) {
			int i = 0;
			// Uses a fresh temporary file name plus ".dir" as the directory name; the
			// post-increment check allows 21 mkdir attempts, with i running from 0 to 20.
			do {
				File f = File.createTempFile("ejt", ".eclipse");
				dataDir = new File(f.getAbsolutePath() + ".dir");
				f.deleteOnExit();
			} while (!(started = dataDir.mkdir()) && i++ < 20);
			if (!started) {
				// Fallback directory under the given workspace; started stays false, so cleanup
				// leaves it in place.
				dataDir = new File(workspace, "eclipse");
				dataDir.mkdirs();
			}

			File configuration = new File(dataDir, "configuration");
			configuration.mkdirs();
			FileUtils.copyFile(new File(configDir, configFileName), new File(configuration, configFileName));

			String workspacePath = dataDir + "/workspace";
			File workspaceDir = new File(workspacePath);
			workspaceDir.mkdir();

			int wsSuffix = 0; // workspace suffix
			// Keeps trying new numbered workspace directories until a lock is obtained; the
			// successful locker stays in the static field for stopEclipse to release.
			while (!(locker = LocationHelper.createLocker(new File(workspaceDir, "lock"), null, true)).lock()) {
				wsSuffix++;
				workspaceDir = new File(workspacePath + wsSuffix);
				workspaceDir.mkdir();
			}

			// Selects the JDK's built-in SAX parser factory through a JVM-wide system property
			// before Eclipse starts.
			System.setProperty("javax.xml.parsers.SAXParserFactory",
					"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
			EclipseStarter.startup(new String[]{
							"-application", "com.welneria.codeeditor.application",
							"-data", workspacePath + wsSuffix,
							"-configuration", configuration.toString(),
					}
					, null);
			// The application's result is cast to a ClassLoader and becomes the parent of the
			// plugin loader.
			ClassLoader pluginLoader = (ClassLoader) EclipseStarter.run(null);

			PluginClassLoader loader = new PluginClassLoader(pluginLoader);

			// Loaded by name through PluginClassLoader rather than this class's own loader, and
			// used only through the CompletionProvider interface.
			Class<?> impl =
					loader.loadClass(JdtSourceAnalyzer.class.getName());
			instance = (CompletionProvider) impl.getDeclaredConstructor().newInstance();
			instance.refresh();
		}
	}
}
