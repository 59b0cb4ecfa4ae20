/*
 * Collects JVM resource telemetry: the used and committed size of each memory pool, each
 * collector's share of time spent in GC, and process CPU usage. init builds the descriptor list
 * and the matching bean lists. sample then fills an array in the same order: memory pools with two
 * slots each, collectors with one each, then CPU when available, so each data index matches its
 * descriptor index. Rates come from the difference to the previous call, kept in gcTimes,
 * lastCpuTime and lastSampleTime. init or getTelemetries must run before sample.
 */
package com.zendeno.agent.sampler;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.zendeno.agent.util.reflection.AccessUtil;

public class ResourceSampler implements Sampler.ResourceProvider {
    /**
     * Divisor that turns the process CPU time into milliseconds to match timeDiff; for
     * nanoseconds, dividing by 1000000 gives milliseconds. A smaller divisor is used when the
     * vendor name contains IBM.
     */
    private static final long sampleInterval = System.getProperty("java.vendor").toUpperCase().contains("IBM")
            ? 10000L : 1000000L;

    private static final boolean debugEnabled = Boolean.getBoolean("zendeno.debugTelemetry");

    private List<MemoryPoolMXBean> memoryPools;
    private List<GarbageCollectorMXBean> gcBeans;
    private OperatingSystemMXBean osBean;
    private Method cpuTimeMethod;

    /**
     * Each collector's collection time at the previous sample, indexed like gcBeans.
     */
    private long[] gcTimes;
    private long lastCpuTime;
    private long lastSampleTime;
    /**
     * Stays -1 until a CPU sample succeeds; after that it holds whole percent.
     */
    private int cpuPercent = -1;

    private MemoryPoolMXBean permGenPool;
    private boolean permGenSearched = false;

    private List<Sampler.TelemetryDescriptor> telemetries;

    /**
     * Searches the pools once for a name containing "Perm Gen" but not the shared or read-only
     * markers, and keeps the candidate with the largest max. The result is cached even when
     * nothing matched, and the method then returns -1. Otherwise it returns max minus used.
     */
    public long getPermGenFree() {
        if (!permGenSearched) {
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                String name = pool.getName();
                if (name.contains("Perm Gen") && !name.contains("shared")
                        && !name.contains("ro") && !name.contains("RO")
                        && (permGenPool == null || permGenPool.getUsage().getMax() < pool.getUsage().getMax())) {
                    permGenPool = pool;
                }
            }
            permGenSearched = true;
        }

        if (permGenPool == null) {
            return -1;
        }
        return permGenPool.getUsage().getMax() - permGenPool.getUsage().getUsed();
    }

    /**
     * The next sample then behaves like a first sample and reports 0 for GC and CPU instead of a
     * rate over a possibly long gap.
     */
    public void resetSampleTime() {
        lastSampleTime = 0;
    }

    public long[] sample(boolean convertBytesToKilobytes) {
        long[] data = new long[telemetries.size()];
        int idx = 0;
        for (MemoryPoolMXBean pool : memoryPools) {
            MemoryUsage usage = pool.getUsage();
            // A pool with null usage reports 0 but still fills both of its slots, which keeps
            // later indices aligned with the descriptors.
            long used = usage == null ? 0 : usage.getUsed();
            data[idx++] = convertBytesToKilobytes ? used / 1024 : used;
            long committed = usage == null ? 0 : usage.getCommitted();
            data[idx++] = convertBytesToKilobytes ? committed / 1024 : committed;
        }

        long now = System.currentTimeMillis();
        long timeDiff = now - lastSampleTime;
        // collection times are in ms, percent has a precision of 0.01%
        for (int i = 0; i < gcBeans.size(); i++) {
            GarbageCollectorMXBean gcBean = gcBeans.get(i);
            long ctms = gcBean.getCollectionTime();
            if (lastSampleTime == 0) {
                data[idx++] = 0;
            }
            else {
                // Example: 50 ms of collection time over 1000 ms gives 50 * 10000 / 1000 = 500,
                // which is 5.00%.
                data[idx++] = (ctms - gcTimes[i]) * 10000 / timeDiff;
            }
            // Stored on the first call as well, so the following call has a baseline.
            gcTimes[i] = ctms;
        }

        // osBean is set only when init found a working CPU time method, and that is also when the
        // CPU descriptor was added, so this slot exists exactly in that case.
        if (osBean != null) {
            data[idx++] = sampleCpu(timeDiff);
        }

        lastSampleTime = now;
        return data;
    }

    /**
     * Returns -1 when the method or bean is missing, when the call returns null, and when the
     * reflective call fails.
     */
    private static long invokeCpuTime(OperatingSystemMXBean osBean, Method cpuTimeMethod) {
        if (cpuTimeMethod == null || osBean == null) {
            return -1;
        }
        try {
            Long cpuTime = (Long)cpuTimeMethod.invoke(osBean);
            if (cpuTime == null) {
                return -1;
            }
            return cpuTime;
        }
        catch (Throwable e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
            return -1;
        }

    }

    private long sampleCpu(long timeDiff) {
        long cpuTime = invokeCpuTime(osBean, cpuTimeMethod);
        if (cpuTime > -1) {
            long diff = 0;
            // cpu percent has a precision of 0.01%
            if (lastSampleTime > 0) {
                // Example: 500,000,000 ns of CPU over 1000 ms on 4 processors gives 500000000 *
                // 10000 / 1000000 = 5,000,000, then / 1000 = 5000, then / 4 = 1250, which is
                // 12.50% of total capacity.
                diff = (cpuTime - lastCpuTime) * 10000 / sampleInterval
                        / timeDiff / osBean.getAvailableProcessors();
            }
            lastCpuTime = cpuTime;
            // Whole percent: 1250 / 100 = 12.
            cpuPercent = (int)(diff / 100);
            return diff;
        }
        // lastCpuTime is left unchanged, so the next successful read measures from the last good
        // value.
        return -1;
    }

    public List<Sampler.TelemetryDescriptor> getTelemetries() {
        if (telemetries == null) {
            init();
        }
        return telemetries;
    }

    /**
     * Each call rebuilds the descriptor list and bean lists from scratch. The order of the
     * descriptors added here is the order sample must write data in.
     */
    public ResourceSampler init() {
        telemetries = new ArrayList<Sampler.TelemetryDescriptor>();
        memoryPools = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean pool : memoryPools) {
            MemoryUsage usage = pool.getUsage();
            long max = usage == null ? 0 : usage.getMax();
            // Heap pools use descriptor types 1 and 2, and other pools use 4 and 5. The first of
            // each pair lines up with the used slot and the second with the committed slot.
            if (pool.getType() == MemoryType.HEAP) {
                telemetries.add(new Sampler.TelemetryDescriptor(pool.getName(), 1, max));
                telemetries.add(new Sampler.TelemetryDescriptor(pool.getName(), 2, max));
            }
            else {
                telemetries.add(new Sampler.TelemetryDescriptor(pool.getName(), 4, max));
                telemetries.add(new Sampler.TelemetryDescriptor(pool.getName(), 5, max));
            }
        }

        gcBeans = new ArrayList<GarbageCollectorMXBean>(ManagementFactory.getGarbageCollectorMXBeans());
        for (Iterator<GarbageCollectorMXBean> it = gcBeans.iterator(); it.hasNext();) {
            GarbageCollectorMXBean bean = it.next();
            // A collector reporting -1 has no defined collection time, so it is removed from
            // gcBeans and gets neither a descriptor nor a data slot.
            if (bean.getCollectionTime() == -1) {
                it.remove();
                continue;
            }
            telemetries.add(new Sampler.TelemetryDescriptor(bean.getName(), 8, -1L));
        }

        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        try {
            // Looked up on the runtime class because the standard OperatingSystemMXBean interface
            // has no getProcessCpuTime. CPU is enabled only if the method is public, returns a
            // primitive long and gives a non-negative trial value. Any exception, such as
            // NoSuchMethodException, leaves CPU disabled.
            Method cpuTimeMethod = osBean.getClass().getMethod("getProcessCpuTime");
            if (Modifier.isPublic(cpuTimeMethod.getModifiers())) {
                AccessUtil.makeAccessible(cpuTimeMethod);
                if (cpuTimeMethod.getReturnType().equals(long.class) && invokeCpuTime(osBean, cpuTimeMethod) > -1) {
                    telemetries.add(new Sampler.TelemetryDescriptor("CPU usage", 7, -1L));
                    this.cpuTimeMethod = cpuTimeMethod;
                    this.osBean = osBean;
                }
            }
        }
        catch (Throwable e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
        }

        // Sized after the removals above, so its indices match the filtered gcBeans.
        gcTimes = new long[gcBeans.size()];
        return this;
    }

    public int getCpuPercent() {
        return cpuPercent;
    }

}
