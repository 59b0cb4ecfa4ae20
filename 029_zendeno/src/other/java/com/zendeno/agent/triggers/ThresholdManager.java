/*
 * Keeps two static registries of threshold triggers, one for CPU usage and one for heap usage.
 * createTrigger fills them from cpuThreshold or heapThreshold elements, and clearTriggers empties
 * them. check receives the current readings and passes each reading, with one shared timestamp, to
 * every trigger of the matching kind. addTrigger, clearTriggers and check are synchronized on the
 * class, so triggers are not added or cleared while a check iterates the lists.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.JavaVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the thresholds and causes their evaluation. The actions to be done when a threshold
 * is reached are managed by the Trigger object.
 */
public class ThresholdManager {
    private static List<ThresholdTrigger> cpuTriggers = new ArrayList<ThresholdTrigger>();
    private static List<ThresholdTrigger> heapTriggers = new ArrayList<ThresholdTrigger>();

    /**
     * Removes all triggers.
     */
    public static synchronized void clearTriggers() {
        cpuTriggers.clear();
        heapTriggers.clear();
    }

    /**
     * Adds a trigger.
     * @param trigger the trigger to be added
     */
    public static synchronized ThresholdTrigger addTrigger(ThresholdTrigger trigger, boolean isCpuThreshold) {
        if (isCpuThreshold) {
            cpuTriggers.add(trigger);
        } else {
            heapTriggers.add(trigger);
        }
        return trigger;
    }

    /**
     * An element with any other name creates nothing and returns null; a recognized element is
     * registered as soon as it is built.
     */
    public static ThresholdTrigger createTrigger(XMLElement actionElement)
            throws IOException {
        ThresholdTrigger threshold = null;
        String name = actionElement.getName();
        if (name.equals("cpuThreshold")) {
            threshold = addTrigger(new ThresholdTrigger(actionElement), true);
        } else if (name.equals("heapThreshold")) {
            threshold = addTrigger(new ThresholdTrigger(actionElement), false);
        }
        return threshold;
    }

    /**
     * Each flag lets its warning print at most once for the life of the class, and only once
     * triggers of that kind exist.
     */
    private static boolean cpuNotAvailableWarning = false;
    private static boolean heapNotAvailableWarning = false;

    /**
     * Checks all registered triggers. A value of -1 means that the measurement is not available.
     * If thresholds are reached, the registered trigger actions are executed.
     */
    public static synchronized void check(int heapUsage, int cpuUsage) {
        // One timestamp for the whole pass, so every trigger checked here receives the same time.
        long currentTime = System.currentTimeMillis();

        // A value of -1 means no CPU measurement, and the CPU triggers are then not checked at all
        // in this pass.
        if (cpuUsage == -1) {
            if (!cpuNotAvailableWarning && cpuTriggers.size() > 0) {
                cpuNotAvailableWarning = true;
                System.err.println("ZendeNo> *******************************************************************");
                System.err.println("ZendeNo> WARNING: CPU threshold triggers are not available.");
                if (JavaVersion.javaMajorVersion >= 9) {
                    System.err.println("ZendeNo> JDK module java.management might not be present.");
                }
                System.err.println("ZendeNo> *******************************************************************");
            }
        } else {
            for (ThresholdTrigger trigger : cpuTriggers) {
                trigger.check(cpuUsage, currentTime);
            }
        }

        if (heapUsage == -1) {
            if (!heapNotAvailableWarning && heapTriggers.size() > 0) {
                heapNotAvailableWarning = true;
                System.err.println("ZendeNo> *******************************************************************");
                System.err.println("ZendeNo> WARNING: Heap threshold triggers are not available.");
                System.err.println("ZendeNo> *******************************************************************");
            }
        } else {
            for (ThresholdTrigger trigger : heapTriggers) {
                trigger.check(heapUsage, currentTime);
            }
        }
    }
}
