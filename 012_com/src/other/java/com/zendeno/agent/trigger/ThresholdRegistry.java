/*
 * Keeps the CPU and heap threshold triggers built from configuration and feeds each periodic
 * sample to them. addThreshold sorts a trigger into one of two lists by element name. sample
 * passes the current CPU load and heap usage percentages, with one shared timestamp, to every
 * trigger of the matching kind. When a measurement is unavailable, a warning is printed once per
 * kind, and only if triggers of that kind exist.
 */
package com.zendeno.agent.trigger;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.util.List;
import java.util.Vector;

public class ThresholdRegistry {

    private static Vector cpuThresholds = new Vector();
    private static Vector heapThresholds = new Vector();
    private static boolean cpuWarned;
    private static boolean heapWarned;

    /**
     * Any name other than cpuThreshold or heapThreshold is reported on standard error and dropped.
     */
    public static void addThreshold(ConfigElement config, List actions) {
        String name = config.getName();
        if (name.equals(ConfigKeys.KEY_CPU_THRESHOLD)) {
            cpuThresholds.add(new ThresholdTrigger(config, actions));
        } else if (name.equals(ConfigKeys.KEY_HEAP_THRESHOLD)) {
            heapThresholds.add(new ThresholdTrigger(config, actions));
        } else {
            System.err.println("ZendeNo> unknown trigger event " + name);
        }
    }

    // a value of -1 means the measurement is not available on this VM
    public static void sample(int heapUsagePercentage, int cpuLoadPercentage) {
        // One timestamp serves both kinds, so their timing rules see the same sample time.
        long time = System.currentTimeMillis();
        if (cpuLoadPercentage == -1) {
            // The warned flag limits the message to the first unavailable sample; while the value
            // stays -1, triggers of this kind get no samples.
            if (!cpuWarned && cpuThresholds.size() > 0) {
                cpuWarned = true;
                System.err.println("ZendeNo> **********************************************************");
                // The wording depends on a vendor prefix and a string comparison of java.version;
                // e.g. "1.6.0" >= "1.5" picks the plain not-available message.
                if (System.getProperty("java.vendor").startsWith("Sun") &&
                    System.getProperty("java.version").compareTo("1.5") >= 0)
                {
                    System.err.println("ZendeNo> WARNING: CPU threshold triggers are not available.");
                } else {
                    System.err.println("ZendeNo> WARNING: CPU threshold triggers are only available on");
                    System.err.println("ZendeNo> Java 5 VMs or better from Sun.");
                }
                System.err.println("ZendeNo> **********************************************************");
            }
        } else {
            for (int i = 0; i < cpuThresholds.size(); i++) {
                ((ThresholdTrigger)cpuThresholds.get(i)).onSample(cpuLoadPercentage, time);
            }
        }
        if (heapUsagePercentage == -1) {
            if (!heapWarned && heapThresholds.size() > 0) {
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
            for (int i = 0; i < heapThresholds.size(); i++) {
                ((ThresholdTrigger)heapThresholds.get(i)).onSample(heapUsagePercentage, time);
            }
        }
    }

}
