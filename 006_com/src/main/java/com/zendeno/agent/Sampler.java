/*
 * Samples memory and system metrics about once a second on a maximum-priority daemon thread and
 * hands them to native code. On its first run it sends the collector's column descriptions to
 * native code. Each pass reads metric samples and heap figures and calls the native doSampling.
 * Outside perfino mode it then feeds heap usage to the threshold triggers and runs probe sampling
 * under the telemetryTimes lock, looping forever and registering the MBean after a delay. In
 * perfino mode the loop ends once doSampling returns false.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.ThresholdTriggerManager;
import com.zendeno.agent.util.SystemMetricsCollector;

import java.util.List;

public class Sampler extends Thread {
    private boolean perfino;
    private static SystemMetricsCollector managementDataProvider = new SystemMetricsCollector();
    /**
     * Static, so only the first Sampler to run in this class loader sends the descriptions.
     */
    private static boolean firstInit = true;

    public Sampler(String s, boolean perfino) {
        super(s);
        this.perfino = perfino;
        setDaemon(true);
        setPriority(MAX_PRIORITY);
    }

    public void run() {
        if (firstInit) {
            firstInit = false;
            initAllDescriptions();
        }
        managementDataProvider.resetSampleTime();
        // Counts pauses starting at 1. When it equals Agent.MBEAN_DELAY the MBean is registered
        // and the count moves past the delay, so registration happens once. For example, with a
        // delay of 3 the count goes 1 to 2, then 2 to 3, and registration follows the third pause.
        int managementDataProviderFailed = 1;
        Runtime runtime = Runtime.getRuntime();
        while (true) {
            try {
                int[] samples = managementDataProvider.getSamples();
                long totalMemory = runtime.totalMemory();
                long freeMemory = runtime.freeMemory();
                int usedPct;
                long maxMemory = runtime.maxMemory();
                // maxMemory reports Long.MAX_VALUE when there is no limit, and -1 then marks the
                // percentage as unknown. For example, a total of 400 MB with 100 MB free and a
                // 1000 MB max gives 300*100/1000 = 30.
                if (maxMemory == Long.MAX_VALUE) {
                    usedPct = -1;
                } else {
                    usedPct = (int) ((totalMemory-freeMemory)*100 / maxMemory);
                }
                // in perfino mode, the loop is left when doSampling returns false
                boolean doSampling = doSampling(totalMemory, freeMemory, samples);
                if (!perfino) {
                    ThresholdTriggerManager.sample(usedPct, managementDataProvider.getThresholdPercent());
                    // Probe sampling runs while holding the collector's telemetryTimes list, which
                    // excludes any other code that synchronizes on that list.
                    synchronized (ProbeHandler.getJavaCollector().telemetryTimes) {
                        if (doSampling) {
                            ProbeHandler.doSampling(Agent.getVmStartTime());
                        }
                    }
                } else {
                    if (!doSampling)
                        break;
                }

                try {
                    sleep(1000);
                    if (!perfino) {
                        if (managementDataProviderFailed == Agent.MBEAN_DELAY) {
                            Agent.registerMBean();
                            ++managementDataProviderFailed;
                        } else if (managementDataProviderFailed < Agent.MBEAN_DELAY)
                            ++managementDataProviderFailed;
                    }
                } catch (Throwable t2) {
                    // ignore
                }
            } catch (Throwable t) {
                // A failure anywhere in a pass still pauses and advances the MBean counter, so the
                // loop keeps its pace.
                try {
                    sleep(1000);
                    if (!perfino) {
                        if (managementDataProviderFailed == Agent.MBEAN_DELAY) {
                            Agent.registerMBean();
                            ++managementDataProviderFailed;
                        } else if (managementDataProviderFailed < Agent.MBEAN_DELAY)
                            ++managementDataProviderFailed;
                    }
                } catch (Throwable t2) {
                    // ignore
                }
            }
        }
        
        // Reached only in perfino mode, after doSampling returned false.
        try {
            sleep(1000);
        } catch (Throwable t) {
            // ignore
        }
    }

    private native boolean doSampling(long l, long l1, int[] sum);

    public native void initDescriptions(String[] strings, int[] indexes, long[] ids);

    /**
     * Copies each DescriptionEntry into three parallel arrays at the same index. An empty list
     * skips the native call.
     */
    private void initAllDescriptions() {
        List descriptions = managementDataProvider.getDescriptions();
        if (descriptions.size() > 0) {
            String[] descs = new String[descriptions.size()];
            int[] indexes = new int[descs.length];
            long[] ids = new long[descs.length];
            for (int i = 0; i < descriptions.size(); i++) {
                DescriptionEntry de = (DescriptionEntry)descriptions.get(i);
                descs[i] = de.description;
                indexes[i] = de.index;
                ids[i] = de.id;
            }
            initDescriptions(descs, indexes, ids);
        }
    }

    public static long getAvailablePermGen() {
        return managementDataProvider.getPermGenSize();
    }

    /**
     * A source of the sampled values: attach passes its column descriptions to the sampler,
     * getBuffer returns one value per column, getIndex the last CPU percentage or -1.
     */
    public interface SampleSource {

        int [] getBuffer();

        void attach(Sampler sampler);

        int getIndex();
    }
}
