/*
 * Starts an embedded Eclipse runtime in a fresh temporary data directory and keeps one completion
 * provider, created inside that runtime, in static state. start must be called first, and
 * getInstance returns null until it succeeds. shutdownLater runs the shutdown task under a wait
 * dialog; that task stops the runtime, releases the workspace location and clears the instance.
 */
package com.welneria.editor.eclipse;

import com.welneria.editor.completion.CompletionProvider;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.WaitDialogs;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.internal.adaptor.BasicLocation;

public class EclipseBridge {

    private static CompletionProvider instance;
    private static final String CONFIG_FILE_NAME = "config.ini" ;
	private static BasicLocation location;
	static File dataDir;
	static boolean started;

    public static boolean isRunning() {
        return instance != null;
    }

    public static CompletionProvider getInstance() {
        return instance;
    }
    
    public static void shutdownLater() {
        WaitDialogs.runWithWaitDialogQuietly(new ShutdownTask(), "Shutting down ...", AppFrame.getInstance());
    }
    
    static void shutdown() {
        try {
            EclipseStarter.shutdown();
            if (location != null) location.release();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void start(File eclipse, File eclipseConfig) throws Exception {
        // A second call is ignored once a provider exists.
        if (instance != null) return;

        int i = 0;
        // Makes up to 21 attempts. Each creates a temp file and tries to make a sibling directory
        // with a .dir suffix. started records whether one attempt succeeded; if none did, a folder
        // under the eclipse directory is used instead.
        do {
            File tmp = File.createTempFile("ejt", ".eclipse");
            dataDir = new File(tmp.getAbsolutePath() + ".dir");
            tmp.deleteOnExit();
        } while (!(started = dataDir.mkdir()) && i++ < 20);
        if (!started) {
        	dataDir = new File(eclipse, "eclipse");
        	dataDir.mkdirs();
        }
        File configuration = new File(dataDir, "configuration");
        configuration.mkdirs();
        
        FileUtils.copyFile(
        		new File(eclipseConfig, CONFIG_FILE_NAME),
        		new File(configuration, CONFIG_FILE_NAME));


		String path = dataDir + "/workspace";
		location = new BasicLocation(null, null, false, null);
		// Tries workspace0, workspace1 and so on until a location can be set with locking. The
		// index that worked is then passed to startup as -data.
		for (i = 0; !location.setURL(new File(path + i).toURI().toURL(), true); ++i);

		System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

		
        EclipseStarter.startup(new String[]{
        		"-application",
        		"com.welneria.codeeditor.application",
        		"-data",
        		path + i,
        		"-configuration",
        		configuration.toString()
        }, null);
    	// The provider class is loaded through IsolatedClassLoader, whose parent is the loader
    	// returned by run, and is refreshed before use.
    	Object cl = EclipseStarter.run(null);
        instance = (CompletionProvider) new IsolatedClassLoader((ClassLoader)cl)
                .loadClass(EclipseCompiler.class.getName())
                .newInstance();
        instance.refresh();
    }
}
