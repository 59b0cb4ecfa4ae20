/*
 * Keeps static lists of CPU and heap threshold triggers, created from configuration elements named
 * cpuThreshold or heapThreshold, and feeds each sample to every trigger of the matching kind. Any
 * other element name returns null without registering anything. sample takes the heap value first
 * and the CPU value second.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.util.List;
import java.util.Vector;

public class ThresholdTriggerManager {
    private static Vector cpuTriggers = new Vector();
    private static Vector heapTriggers = new Vector();
    private static boolean cpuWarned = false;
    private static boolean heapWarned = false;

    public static ThresholdTrigger createThresholdTrigger(ConfigElement configElement, List list) {
        String string = configElement.getName();
        if (string.equals("cpuThreshold")) {
            ThresholdTrigger thresholdTrigger = new ThresholdTrigger(configElement, list);
            cpuTriggers.add(thresholdTrigger);
            return thresholdTrigger;
        }
        if (string.equals("heapThreshold")) {
            ThresholdTrigger thresholdTrigger = new ThresholdTrigger(configElement, list);
            heapTriggers.add(thresholdTrigger);
            return thresholdTrigger;
        }
        return null;
    }

    // a value of -1 means the measurement is not available on this VM
    public static void sample(int n, int n2) {
        int n3;
        // One timestamp is shared by all triggers for this sample, so their timers stay
        // comparable.
        long l = System.currentTimeMillis();
        if (n2 == -1) {
            // Warns once per VM, and only if CPU triggers exist to be affected.
            if (!cpuWarned && cpuTriggers.size() > 0) {
                cpuWarned = true;
                System.err.println("ZendeNo> **********************************************************");
                // Chooses the wording from the vendor and version system properties.
                if ((System.getProperty("java.vendor").startsWith("Sun") || System.getProperty("java.vendor").startsWith("Oracle")) && System.getProperty("java.version").compareTo("1.5") >= 0) {
                    System.err.println("ZendeNo> WARNING: CPU threshold triggers are not available.");
                } else {
                    System.err.println("ZendeNo> WARNING: CPU threshold triggers are only available on");
                    System.err.println("ZendeNo> Java 5 VMs or better from Oracle / Sun.");
                }
                System.err.println("ZendeNo> **********************************************************");
            }
        } else {
            // CPU triggers receive the second argument; heap triggers receive the first.
            for (n3 = 0; n3 < cpuTriggers.size(); ++n3) {
                ((ThresholdTrigger)cpuTriggers.get(n3)).onSample(n2, l);
            }
        }
        if (n == -1) {
            // Same once-only rule as the CPU warning, applied to heap triggers.
            if (!heapWarned && heapTriggers.size() > 0) {
                heapWarned = true;
                System.err.println("ZendeNo> **********************************************************");
                if (System.getProperty("java.version").compareTo("1.4") >= 0) {
                    System.err.println("ZendeNo> WARNING: Heap threshold triggers are not available.");
                } else {
                    System.err.println("ZendeNo> WARNING: Heap threshold triggers are only available on");
                    System.err.println("ZendeNo> Java 1.4 VMs or better.");
                }
                System.err.println("ZendeNo> **********************************************************");
            }
        } else {
            for (n3 = 0; n3 < heapTriggers.size(); ++n3) {
                ((ThresholdTrigger)heapTriggers.get(n3)).onSample(n, l);
            }
        }
    }
}
