/*
 * Keeps static lists of CPU and heap threshold triggers and feeds them the current usage readings.
 * createTrigger builds a ThresholdTrigger from a cpuThreshold or heapThreshold element and files
 * it in the matching list. check then passes each reading, with one shared timestamp, to every
 * trigger of that kind. A reading of -1 marks the value as unavailable and leads to a one-time
 * warning instead.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection and dispatching of all CPU and heap triggers.
 */
public class ThresholdManager
{
    private static List cpuTriggers = new ArrayList();
    private static List heapTriggers = new ArrayList();
    /**
     * Only ever set to true, and clearTriggers leaves them alone, so each warning prints at most
     * once while the class is loaded.
     */
    private static boolean cpuNotAvailableWarning, heapNotAvailableWarning;

    public static synchronized void clearTriggers() {
        cpuTriggers.clear();
        heapTriggers.clear();
    }

    public static synchronized ThresholdTrigger addTrigger(ThresholdTrigger trigger, boolean isCPUTrigger) {
        if (isCPUTrigger) {
            cpuTriggers.add(trigger);
        } else {
            heapTriggers.add(trigger);
        }
        return trigger;
    }

    /**
     * Returns null for any other element name, which TriggerManager reports as an unknown trigger
     * event.
     */
    public static ThresholdTrigger createTrigger(XMLElement element) throws IOException {
        String name = element.getName();
        ThresholdTrigger trigger;
        
        if (name.equals("cpuThreshold")) {
            trigger = addTrigger(new ThresholdTrigger(element), true);
        } else if (name.equals("heapThreshold")) {
            trigger = addTrigger(new ThresholdTrigger(element), false);
        } else {
            trigger = null;
        }
        return trigger;
    }

    public static synchronized void check(int heapUsagePercent, int cpuUsagePercent) {
        // Taken once per pass, so every trigger checked in this call receives the same time.
        long current = System.currentTimeMillis();
        if (cpuUsagePercent == -1) {
            // Warns only if CPU triggers are configured; with none, an unavailable reading is
            // ignored silently.
            if (!cpuNotAvailableWarning && cpuTriggers.size() > 0) {
                cpuNotAvailableWarning = true;
                System.err.println("ZendeNo> *******************************************************************");
                // The wording depends on the vendor and on the version string, compared as text
                // against 1.5.
                if ((System.getProperty("java.vendor").startsWith("Sun")
                        || System.getProperty("java.vendor").startsWith("Oracle")) && 
                        System.getProperty("java.version").compareTo("1.5") >= 0
                        ) {
                    System.err.println("ZendeNo> WARNING: CPU threshold triggers are not available.");
                } else {
                    System.err.println("ZendeNo> WARNING: CPU threshold triggers are only available on Oracle JVMs");
                }
                System.err.println("ZendeNo> *******************************************************************");
            }
        } else {
            for (int j = 0; j < cpuTriggers.size(); j++) {
                ((ThresholdTrigger)cpuTriggers.get(j)).check(cpuUsagePercent, current);
            }
        }
        if (heapUsagePercent == -1) {
            if (!heapNotAvailableWarning && heapTriggers.size() > 0) {
                heapNotAvailableWarning = true;
                System.err.println("ZendeNo> *******************************************************************");
                System.err.println("ZendeNo> WARNING: Heap threshold triggers are not available.");
                System.err.println("ZendeNo> *******************************************************************");
            }
        } else {
            for (int j = 0; j < heapTriggers.size(); j++) {
                ((ThresholdTrigger)heapTriggers.get(j)).check(heapUsagePercent, current);
            }
        }
    }
}
