/*
 * Turns heap dumps on OutOfMemoryError on or off whenever the trigger's enabled state changes. It
 * does this by invoking setVMOption on the HotSpotDiagnostic MBean of the platform MBean server.
 * If the version check fails or the MBean call throws, it prints a warning about the command line
 * option instead.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * This trigger sets the HotSpot VM option HeapDumpOnOutOfMemoryError.
 * Setting it programmatically is only possible on Java 6 or later; otherwise
 * a warning with the matching command line option is printed once.
 */
public class OOMTrigger extends RuntimeTrigger {
    /**
     * Static, so the warning is printed at most once across all OOMTrigger instances.
     */
    private static boolean messageShown;

    private static void setGuarded(boolean enabled) {
        String vers = System.getProperty("java.version");
        try {
            // Versions are compared as text, so "1.8.0" passes, while "1.5.0_07" does not because
            // '5' sorts before '6'.
            if (vers.compareTo("1.6") >= 0) {
                set(enabled);
                return;
            }
        } catch (Exception ex) {

        }
        // Reached when the version check fails or when set threw, since that exception is
        // swallowed.
        if (messageShown) {
            return;
        }
        System.err.println("ZendeNo> **********************************************************");
        System.err.println("ZendeNo> WARNING: Could not set the OutOfMemory trigger");
        System.err.println("ZendeNo> programmatically. This is only possible on Java 6 VMs or");
        System.err.println("ZendeNo> better from Oracle.");
        // Chooses the advice: the command line option applies to this VM when the vendor starts
        // with Sun and the version is at least 1.5.0_07 within 1.5 or 1.4.2_12 within 1.4, again
        // compared as text.
        if (System.getProperty("java.vendor").startsWith("Sun") && (
                vers.startsWith("1.5")
                  && vers.compareTo("1.5.0_07") >= 0
                  || vers.startsWith("1.4")
                       && vers.compareTo("1.4.2_12") >= 0)) {         
            System.err.println("ZendeNo> The trigger can be enabled with the command line option");
            System.err.println("ZendeNo> -XX:+HeapDumpOnOutOfMemoryError for this JVM.");
        } else {
            System.err.println("ZendeNo> On Sun Java 1.4.2_12 or better and Sun Java 5.0 update 7");
            System.err.println("ZendeNo> or better the trigger can be enabled with the command");
            System.err.println("ZendeNo> line option -XX:+HeapDumpOnOutOfMemoryError");
        }
        System.err.println("ZendeNo> **********************************************************");
        messageShown = true;
    }

    private static void set(boolean enabled) throws Exception {
        // The option name and its value are both passed as strings, matching the two-String
        // signature given in the last argument.
        ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("com.sun.management:type=HotSpotDiagnostic"), "setVMOption",
            new Object[] { "HeapDumpOnOutOfMemoryError", enabled ? "true" : "false" },
            new String[] { String.class.getName(), String.class.getName() });
    }

    public OOMTrigger(XMLElement element) throws IOException {
        super(element);
    }

    @Override
    protected void changeEnabled(boolean enabled) {
        setGuarded(enabled);
    }
}
