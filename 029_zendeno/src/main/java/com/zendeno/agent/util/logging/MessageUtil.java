/*
 * Sends agent debug messages to ProbeLog. Its overloads turn objects, numbers and throwables into
 * strings, and its shorthand forms default to the COMMON category at level 0. A static initializer
 * registers the native methods and reads a subsystem mask and a debug level once. isLogged filters
 * on those two values, while the Throwable and trace variants check ProbeLog.isLogged before
 * building any output. The trace variants walk the current thread's stack and skip the leading
 * frames from java.lang and this package, so output starts near the caller.
 */
package com.zendeno.agent.util.logging;

import com.zendeno.agent.NativeAgentMethods;
import com.zendeno.agent.probe.recording.ProbeLog;

public class MessageUtil {

    private static final String PACKAGE_NAME = MessageUtil.class.getPackage().getName();

    private static int loggedSubSystems;

    private static int debugLevel;

    static {
        try {
            // Registration must come before the two native getters below. If any step throws, the
            // catch leaves both fields at 0, so isLogged then passes only COMMON messages at level
            // 0 or below.
            NativeAgentMethods.register(MessageUtil.class, 26);
            loggedSubSystems = getLoggedSubSystems0();
            debugLevel = getDebugLevel0();
        }
        catch (Throwable t) {
            // native part not available
        }
    }

    public native static void debugOut0(String msg);

    private static native int getLoggedSubSystems0();

    private static native int getDebugLevel0();

    public static boolean isLogged(LogCategory category, int level) {
        // Example: debugLevel 2, mask 0b0110 and a category with mask 0b0100 give 0b0100 > 0, so
        // levels 0 to 2 are logged and level 3 is not; COMMON skips the mask test.
        return level <= debugLevel && (category == LogCategory.COMMON || (category.getMask() & loggedSubSystems) > 0);
    }

    public static void debugOut(LogCategory category, int level, String msg) {
        ProbeLog.log(category, level, msg);
    }

    public static void debugOut(LogCategory category, int level, Object obj) {
        if (obj == null)
            debugOut(category, level, "null");
        else
            debugOut(category, level, obj.toString());
    }

    public static void debugOut(LogCategory category, int level, Throwable t) {
        if (ProbeLog.isLogged(category, level)) {
            debugOut(category, level, t.toString());
            // Each frame goes out as its own message through the Object overload, after the line
            // holding the throwable's toString.
            for (StackTraceElement traceElement : t.getStackTrace()) {
                debugOut(category, level, traceElement);
            }
        }
    }

    public static void debugOut(LogCategory category, int level, int msg) {
        debugOut(category, level, String.valueOf(msg));
    }

    public static void debugOut(LogCategory category, int level, long msg) {
        debugOut(category, level, String.valueOf(msg));
    }

    public static synchronized void debugOutWithTrace(LogCategory category, int level, String msg) {
        if (ProbeLog.isLogged(category, level)) {
            debugOut(category, level, msg);
            debugStackTrace(category, level);
        }
    }

    private static void debugStackTrace(LogCategory category, int level) {
        boolean startPrinting = false;
        for (StackTraceElement traceElement : Thread.currentThread().getStackTrace()) {
            if (startPrinting) {
                debugOut(category, level, traceElement);
            }
            else {
                String className = traceElement.getClassName();
                // Thread.getStackTrace itself sits in java.lang, hence that prefix. The frame that
                // flips the flag is not logged here; output starts with the frame after it. The
                // prefix test also matches sub-packages of this package.
                startPrinting = !className.startsWith("java.lang") && !className.startsWith(PACKAGE_NAME);
            }
        }
    }

    public static synchronized void debugOutWithTraceFullSync(LogCategory category, int level, String msg) {
        StringBuilder val = new StringBuilder(msg);
        // Collects the message and frames into one string, so they reach the log in a single call
        // rather than one per frame.
        debugStackTrace(val);
        debugOut(category, level, val);
    }

    private static void debugStackTrace(StringBuilder val) {
        boolean startPrinting = false;
        for (StackTraceElement traceElement : Thread.currentThread().getStackTrace()) {
            if (!startPrinting) {
                String className = traceElement.getClassName();
                // Unlike the per-frame variant, the first frame outside java.lang and this package
                // is appended too, because the flag is tested again right after being set.
                startPrinting = !className.startsWith("java.lang") && !className.startsWith(PACKAGE_NAME);
            }
            if (startPrinting) {
                val.append("\n").append(traceElement);
            }
        }
    }

    /**
     * Logs every frame, including the getStackTrace frame and this method itself, at COMMON level
     * 0.
     */
    static void debugStackTrace() {
        for (StackTraceElement traceElement : Thread.currentThread().getStackTrace()) {
            debugOut(traceElement);
        }
    }

    public static void debugOut(String msg) {
        debugOut(LogCategory.COMMON, 0, msg);
    }

    public static void debugOut(Object obj) {
        debugOut(LogCategory.COMMON, 0, obj);
    }

    public static void debugOut(Throwable t) {
        debugOut(LogCategory.COMMON, 0, t);
    }

    public static void debugOut(int msg) {
        debugOut(LogCategory.COMMON, 0, msg);
    }

    public static void debugOut(long msg) {
        debugOut(LogCategory.COMMON, 0, msg);
    }

    public static void debugOutWithTrace(String msg) {
        debugOutWithTrace(LogCategory.COMMON, 0, msg);
    }

    public static void debugOutWithTraceFullSync(String msg) {
        debugOutWithTraceFullSync(LogCategory.COMMON, 0, msg);
    }

}
