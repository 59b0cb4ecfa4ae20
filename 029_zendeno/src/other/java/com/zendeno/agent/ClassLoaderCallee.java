package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.recording.ProbeLog;

public class ClassLoaderCallee {

    public final static String ZENDENO_SCRIPT_PREFIX = "com.zendeno.agent.__ZendeNo_";

    // Return true if the named class should be loaded by the boot class loader
    public static boolean __ejt_useBootClassLoader(Object caller, String name) {
        // Any failure answers false, so the caller's loading proceeds normally instead of
        // receiving an exception.
        try {
            if (name == null)
                return false;
            
            if (!(caller instanceof ClassLoader))
                return false;

            return usedBootClassLoader(name);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * @return true for ZendeNo agent and API classes that are not script classes
     */
    private static boolean usedBootClassLoader(String name) {
        if (!name.startsWith("com.zendeno."))
            return false;

        // Script classes are excluded
        if (name.startsWith(ZENDENO_SCRIPT_PREFIX))
            return false;

        // The script prefix test above must come first, because script class names also start with
        // com.zendeno.agent.
        return name.startsWith("com.zendeno.agent") ||
            name.startsWith("com.zendeno.api.agent") ||
            name.startsWith("com.zendeno.api.probe.injected");
    }

    public static Class __ejt_loadClass(Object caller, String name) throws ClassNotFoundException {
        // A cast failure when the caller is not a ClassLoader is logged like any other error, and
        // the boot loader lookup is used instead.
        if (name.startsWith("com.zendeno.agent.callee.context")) {
            try {
                // Prefer a class that this loader has already loaded
                final Class cachedClass = ProbeHandler.Native.findLoadedClass(
                    (ClassLoader) caller, name);
                if (cachedClass != null) {
                    return cachedClass;
                }

                // A null loader means the bootstrap loader, and false skips static initialization.
                return Class.forName(name, false, null);
            } catch (Throwable ex) {
                ProbeLog.logError(ex);
            }
        }
        return Class.forName(name, false, null);
    }
}
