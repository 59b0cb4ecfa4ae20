/*
 * Writes an HPROF heap dump by invoking the dumpHeap operation of the HotSpotDiagnostic platform
 * MBean, either as a configured trigger action or through the static saveHprofSnapshot. The file
 * name comes from SnapshotFiles.resolveFileName with the .hprof extension, optionally numbered.
 * Any exception, or a java.version string that sorts below "1.5", makes it print a warning block
 * to standard error and return false instead of throwing.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class HprofDumper extends TriggerAction {
    private String file;
    private boolean fullGc, numbered;

    public HprofDumper(ConfigElement config) {
        file = config.getString("file");
        fullGc = config.getBoolean("fullGc", "true", "false", false);
        numbered = config.getBoolean("number", "true", "false", false);
    }

    public void execute() {
        saveHprofSnapshot(file, fullGc, numbered);
    }

    public static boolean saveHprofSnapshot(String file, boolean fullGc, boolean numbered) {
        try {
            // This is a string comparison, not a numeric one: "1.6.0_45" passes because '6' sorts
            // after '5'.
            if (System.getProperty("java.version").compareTo("1.5") >= 0) {
                writeHeapDump(SnapshotFiles.resolveFileName(file, HPROF_EXTENSION, numbered), fullGc);
                return true;
            }
        } catch (Exception e) {
        }
        System.err.println("ZendeNo> ************************************************");
        System.err.println("ZendeNo> WARNING: Could not save HPROF snapshot. ");
        System.err.println("ZendeNo> Only available on Java 6 VMs from Sun.");
        System.err.println("ZendeNo> ************************************************");
        return false;
    }

    private static void writeHeapDump(String fileName, boolean fullGc) throws Exception {
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
        (new File(fileName)).delete();
        System.err.println("ZendeNo> Saving HPROF snapshot '" + fileName + "' ... ");
        // The MBean server matches the operation by this signature array, so the primitive
        // "boolean" type name must accompany the boxed Boolean argument.
        mbeanServer.invoke(name, "dumpHeap", new Object[] { fileName, Boolean.valueOf(fullGc) }, new String[] { "java.lang.String", "boolean" });
        System.err.println("ZendeNo> Done.");
    }
    
    private static final String HPROF_EXTENSION = ".hprof";
}
