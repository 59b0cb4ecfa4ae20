/*
 * Writes a heap dump in HPROF format through the platform HotSpotDiagnostic MBean. The static
 * saveHprof resolves the file name and calls dumpHeap, and returns whether the dump was written.
 * Failures are reported on stderr and never thrown to the action.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class HprofHeapdumpAction extends Action {

    private String file;
    private boolean fullGc;
    private boolean number;

    public HprofHeapdumpAction(ConfigElement configElement) {
        this.file = configElement.getString("file");
        this.fullGc = configElement.getBoolean("fullGc", false);
        this.number = configElement.getBoolean("number", false);
    }

    public void execute() {
        saveHprof(file, fullGc, number);
    }

    private static final String HPROF_SUFFIX = ".hprof";

    /**
     * Returns true only when dumpHeap completes. After an exception, a Sun or Oracle VM on Java
     * 1.6 or later gets the printed stack trace. Every other VM, and any version string below
     * "1.5", gets the generic warning block.
     */
    public static boolean saveHprof(String file, boolean fullGC, boolean number) {
        try {
            // use HotSpot Diagnostic MBean
            if (System.getProperty("java.version").compareTo("1.5") >= 0) {
                dumpHeap(FileNameUtil.resolveFileName(file, HPROF_SUFFIX, number), fullGC);
                return true;
            }
        }
        catch (Exception e) {
            if (System.getProperty("java.version").compareTo("1.6") >= 0 &&
                        (System.getProperty("java.vm.vendor").startsWith("Sun") ||
                                System.getProperty("java.vm.vendor").startsWith("Oracle"))) {
                System.err.println("ZendeNo> Error saving HPROF snapshot:");
                e.printStackTrace();
                return false;
            }
        }
        System.err.println("ZendeNo> ************************************************");
        System.err.println("ZendeNo> WARNING: Could not save HPROF snapshot. ");
        System.err.println("ZendeNo> Only available on Java 6 VMs from Sun.");
        System.err.println("ZendeNo> ************************************************");
        return false;
    }

    public static void dumpHeap(String file, boolean fullGC) throws Exception {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        final ObjectName mxBeanName =
            new ObjectName("com.sun.management:type=HotSpotDiagnostic");
        // The MBean's dumpHeap refuses an existing file, so any old file of that name is removed
        // first.
        new File(file).delete();
        System.err.println("ZendeNo> Saving HPROF snapshot '" + file + "' ... ");
        // The boolean is passed as the MBean's live flag; when true, only reachable objects are
        // dumped, which needs a full collection first.
        server.invoke(mxBeanName, "dumpHeap", new Object[] { file, fullGC }, new String[] { "java.lang.String", "boolean" });
        System.err.println("ZendeNo> Done.");
    }
}
