/*
 * Ties this trigger's enabled state to the VM's HeapDumpOnOutOfMemoryError option. applyEnabled
 * calls applyOutOfMemoryDump, which sets the option through the HotSpotDiagnostic MBean when the
 * version string compares at least "1.6". Otherwise, or when the MBean call throws, it prints a
 * warning to stderr with advice on the command-line flag.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class OutOfMemoryTrigger
extends TriggerBase {
    /**
     * Static, so the warning is printed at most once per VM, however many instances exist.
     */
    private static boolean oomWarned = false;

    private static void applyOutOfMemoryDump(boolean bl) {
        String string = System.getProperty("java.version");
        try {
            // This is a string comparison: "1.6.0_45" and "1.8.0" compare at least "1.6", while
            // "1.5.0_22" compares lower and goes on to the warning.
            if (string.compareTo("1.6") >= 0) {
                OutOfMemoryTrigger.setHotSpotDumpOption(bl);
                return;
            }
        }
        catch (Exception exception) {
            // falls through to the warning below
        }
        // Reached only when the option was not set, because success returns early.
        if (oomWarned) return;
        System.err.println("ZendeNo> **********************************************************");
        System.err.println("ZendeNo> WARNING: Could not set the OutOfMemory trigger");
        System.err.println("ZendeNo> programmatically. This is only possible on Java 6 VMs or");
        System.err.println("ZendeNo> better from Oracle.");
        // Picks the advice text from the vendor prefix and the version; for example "1.5.0_10"
        // passes the 1.5 check against "1.5.0_07".
        if (System.getProperty("java.vendor").startsWith("Sun") && (string.startsWith("1.5") && string.compareTo("1.5.0_07") >= 0 || string.startsWith("1.4") && string.compareTo("1.4.2_12") >= 0)) {
            System.err.println("ZendeNo> The trigger can be enabled with the command line option");
            System.err.println("ZendeNo> -XX:+HeapDumpOnOutOfMemoryError for this JVM.");
        } else {
            System.err.println("ZendeNo> On Sun Java 1.4.2_12 or better and Sun Java 5.0 update 7");
            System.err.println("ZendeNo> or better the trigger can be enabled with the command");
            System.err.println("ZendeNo> line option -XX:+HeapDumpOnOutOfMemoryError");
        }
        System.err.println("ZendeNo> **********************************************************");
        oomWarned = true;
    }

    private static void setHotSpotDumpOption(boolean bl) throws Exception {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
        // Invokes setVMOption by name with a two-String signature, passing the flag's value as the
        // text "true" or "false".
        mBeanServer.invoke(objectName, "setVMOption", new Object[]{"HeapDumpOnOutOfMemoryError", bl ? "true" : "false"}, new String[]{"java.lang.String", "java.lang.String"});
    }

    /**
     * The VM option is not touched here; it changes only when setEnabled calls applyEnabled.
     */
    public OutOfMemoryTrigger(ConfigElement configElement) {
        super(configElement);
    }

    @Override
    protected void applyEnabled(boolean bl) {
        OutOfMemoryTrigger.applyOutOfMemoryDump(bl);
    }
}
