/*
 * Turns on the HotSpot heap-dump-on-OutOfMemoryError VM option at runtime through the diagnostic
 * MBean. When that is not possible, it prints a boxed warning to standard error that explains how
 * to set the option on the command line instead.
 */
package com.zendeno.agent.trigger;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

public class OutOfMemoryTrigger {

    public static void enable() {
        String s = System.getProperty("java.version");
        boolean enabled = false;
        try {
            // java.version is compared as a string, so "1.6.0_10" and "1.7" pass while "1.5.0_07"
            // does not; a failing MBean call is caught and leaves enabled false, which leads to
            // the warning.
            if (s.compareTo("1.6") >= 0) {
                setHeapDumpOption();
                enabled = true;
            }
        } catch (Exception e) {
        }
        if (!enabled) {
            System.err.println("ZendeNo> **********************************************************");
            System.err.println("ZendeNo> WARNING: Could not set the OutOfMemory trigger");
            System.err.println("ZendeNo> programmatically. This is only possible on Java 6 VMs or");
            System.err.println("ZendeNo> better from Sun.");
            // Chooses between two hints: if the vendor prefix matches and the version string is at
            // least the listed 1.5 or 1.4 update, it says the flag works on this JVM; otherwise it
            // lists the versions that support it.
            if (System.getProperty("java.vendor").startsWith("Sun") &&
                (s.startsWith("1.5") && s.compareTo("1.5.0_07") >= 0 ||
                 s.startsWith("1.4") && s.compareTo("1.4.2_12") >= 0)) {
                System.err.println("ZendeNo> The trigger can be enabled with the command line option");
                System.err.println("ZendeNo> -XX:+HeapDumpOnOutOfMemoryError for this JVM.");    
            } else {
                System.err.println("ZendeNo> On Sun Java 1.4.2_12 or better and Sun Java 5.0 update 7");
                System.err.println("ZendeNo> or better the trigger can be enabled with the command");
                System.err.println("ZendeNo> line option -XX:+HeapDumpOnOutOfMemoryError");
            }
            System.err.println("ZendeNo> **********************************************************");
        }
    }

    /**
     * Invokes setVMOption by name on the platform MBean server; throws if the MBean or the option
     * is absent.
     */
    private static void setHeapDumpOption() throws Exception {
        ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("com.sun.management:type=HotSpotDiagnostic"),
            "setVMOption", new Object[] { "HeapDumpOnOutOfMemoryError", "true" },
            new String[] { "java.lang.String", "java.lang.String" }
        );
    }
}
