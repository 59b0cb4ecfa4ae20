/*
 * Holds the integration's IDE-wide settings as static global properties, plus a shared icon, and
 * registers the optimizer when the IDE starts. initOpenTool acts only for major version 4. It
 * copies the executable path and timestamp reported by ZendeNoLocator into the stored properties
 * when no path is stored or the timestamps differ. It then creates one ZendeNoOptimizer and
 * registers it with RuntimeManager. SettingsPage edits these properties and ZendeNoOptimizer reads
 * them when launching and caching.
 */
package com.zendeno.integrations.jbuilder;

import com.borland.primetime.properties.GlobalArrayProperty;
import com.borland.primetime.properties.GlobalBooleanProperty;
import com.borland.primetime.properties.GlobalIntegerProperty;
import com.borland.primetime.properties.GlobalProperty;
import com.borland.primetime.runtime.RuntimeManager;
import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.jbuilder.navigation.ZendeNoOptimizer;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Entry point for the JBuilder integration; all settings live under the "zendeno" category as
 * global IDE properties.
 */
public class ZendeNoOpenTool {

    public static final int OPEN_WINDOW_ASK = 1;
    public static final int OPEN_WINDOW_ALWAYS = 2;
    public static final int OPEN_WINDOW_REUSE = 3;

    /**
     * Built during static initialisation through loadIcon; zendeNoOpenToolClass is declared later
     * without an initializer, so the class cached here is kept.
     */
    public static final javax.swing.Icon ICON_ZENDENO = loadIcon("zendeno.png");

    public static final String CATEGORY = "zendeno";

    public static final GlobalProperty ZENDENO_EXECUTABLE = new GlobalProperty(CATEGORY, "executable", "");

    public static final GlobalProperty ZENDENO_TIMESTAMP = new GlobalProperty(CATEGORY, "timestamp", "");

    /**
     * Records the executable's modification time as it was when JVM_CACHE was last written, so the
     * cache can be discarded after the executable changes.
     */
    public static final GlobalProperty JVM_CACHE_TIMESTAMP = new GlobalProperty(CATEGORY, "jvmCacheTimestamp", "");

    public static final GlobalIntegerProperty OPEN_WINDOW_POLICY = new GlobalIntegerProperty(
            CATEGORY, "openPolicy", OPEN_WINDOW_ASK);

    public static final GlobalBooleanProperty USE_JVMPI_FOR_15 = new GlobalBooleanProperty(
            CATEGORY, "useJVMPIFor15", false);

    public static final GlobalBooleanProperty USE_INTERPRETED = new GlobalBooleanProperty(
            CATEGORY, "useInterpreted", false);

    /**
     * Stores cached profiling parameters as one flat array of alternating keys and values, read
     * and rewritten by ZendeNoOptimizer.getProfilingParameters.
     */
    public static final GlobalArrayProperty JVM_CACHE = new GlobalArrayProperty(CATEGORY, "jvmCache");

    /**
     * The class is looked up once and cached in zendeNoOpenToolClass, so the icon is resolved
     * relative to this package.
     */
    public static Icon loadIcon(String name) {
		URL url;
		if (zendeNoOpenToolClass == null) url = (zendeNoOpenToolClass = findClass("com.zendeno.integrations.jbuilder.ZendeNoOpenTool")).getResource(name); else url = zendeNoOpenToolClass.getResource(name);
		return new ImageIcon(url);
	}

	private static ZendeNoOptimizer optimizer;

    public static void initOpenTool(byte majorVersion, byte minorVersion) {
            // For any other major version nothing is registered and no optimizer exists.
            if (majorVersion != 4) return;
            String timestamp = ZendeNoLocator.getProperty("timestamp");
            String config = ZendeNoLocator.getProperty("zendenoExecutable");
            // Both values must be present; if either is missing, the stored executable is left as
            // it is.
            if (timestamp != null && config != null) {
                    // take over the executable of a newer installation
                    if (ZENDENO_EXECUTABLE.getValue().length() == 0 || !ZENDENO_TIMESTAMP.getValue().equals(timestamp)) {
                            ZENDENO_TIMESTAMP.setValue(timestamp);
                            ZENDENO_EXECUTABLE.setValue(config);
                    }
            }
            optimizer = new ZendeNoOptimizer();
            RuntimeManager.registerOptimizer(optimizer);
    }

	static Class findClass(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			// Turns the checked lookup failure into an Error that keeps the original exception as
			// its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
		}
	}
	
	static Class zendeNoOpenToolClass;
}
