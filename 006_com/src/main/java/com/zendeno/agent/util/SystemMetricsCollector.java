/*
 * Samples JVM memory pools, garbage collector time and process CPU load as a fixed-order int
 * array, and initialize first builds the matching description list. getSamples writes values in
 * the order initialize added descriptions: two per pool, one per kept collector, then CPU when
 * available. Rates come from deltas against the previous sample, which is kept in lastSampleTime,
 * lastGcTimes and lastProcessCpuTime.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.DescriptionEntry;
import com.zendeno.agent.SamplingDataSource;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SystemMetricsCollector implements SamplingDataSource {

	private List memoryPools;
	private List gcBeans;
	private OperatingSystemMXBean osBean;
	private long lastGcTimes[];
	private long lastProcessCpuTime;
	private long lastSampleTime;
	private int lastCpuPercent = -1;
	private MemoryPoolMXBean permGenPool;
	private boolean permGenChecked = false;
	private List stats;

	/**
	 * Finds the pool once, lazily. Among pools whose names contain "Perm Gen" but not shared, ro
	 * or RO, it picks the one with the largest max. It returns max minus used in bytes, or -1 when
	 * no such pool exists.
	 */
	public long getPermGenSize() {
		if(!permGenChecked) {
			List pools = ManagementFactory.getMemoryPoolMXBeans();
			for (Iterator iterator = pools.iterator(); iterator.hasNext();) {
				MemoryPoolMXBean memoryPoolMXBean = (MemoryPoolMXBean) iterator.next();
				String poolName = memoryPoolMXBean.getName();
				if(poolName.contains("Perm Gen") && !poolName.contains("shared") && !poolName.contains("ro") && !poolName.contains("RO")) {
					if (permGenPool == null || permGenPool.getUsage().getMax() < memoryPoolMXBean.getUsage().getMax())
					permGenPool = memoryPoolMXBean;
				}
			}
			permGenChecked = true;
		}
		if (permGenPool == null)
			return -1; 
		return permGenPool.getUsage().getMax() - permGenPool.getUsage().getUsed();
	}

	public void resetSampleTime() {
		lastSampleTime = 0;
	}

	/**
	 * Must follow initialize, because the array is sized from stats. Memory values are in KB. GC
	 * time is in hundredths of a percent of elapsed wall time: 50 ms of collection in 1000 ms
	 * gives 50*10000/1000 = 500, that is 5.00%. The first sample after construction or
	 * resetSampleTime reports 0 for each collector.
	 */
	public int[] getSamples() {
		int[] samples = new int[stats.size()];
		int idx = 0;
		for (int i = 0; i < memoryPools.size(); i++) {
			MemoryPoolMXBean pool = (MemoryPoolMXBean)memoryPools.get(i);
			MemoryUsage memoryUsage = pool.getUsage();
			samples[idx++] = (int)((memoryUsage == null ? 0 : memoryUsage.getUsed()) / 1024);
			samples[idx++] = (int)((memoryUsage == null ? 0 : memoryUsage.getCommitted()) / 1024);
		}
		long curMillis = System.currentTimeMillis();
		long elapsed = curMillis - lastSampleTime;
		for (int i = 0; i < gcBeans.size(); i++) {
			GarbageCollectorMXBean gcBean = (GarbageCollectorMXBean)gcBeans.get(i);
			long gcTime = gcBean.getCollectionTime();
			if(lastSampleTime == 0) {
				samples[idx++] = 0;
			} else {
				samples[idx++] = (int)((gcTime - lastGcTimes[i])*10000/elapsed);
			}
			lastGcTimes[i] = gcTime;
		}
		if (osBean != null)
			samples[idx++] = sampleCpuPercent(elapsed);
		lastSampleTime = curMillis;
		return samples;
	}
	
	private boolean isProcessCpuAvailable() {
		com.sun.management.OperatingSystemMXBean b = (com.sun.management.OperatingSystemMXBean)this.osBean;
		return b.getProcessCpuTime() > -1;
	}
	

	/**
	 * CPU is also in hundredths of a percent, divided across processors. For example, 1e9 ns of
	 * CPU over 1000 ms on 2 processors gives 1e9*10000/1e6/1000/2 = 5000, and lastCpuPercent keeps
	 * the whole percent, 50. Returns 0 on a first sample and -1 when CPU time is unavailable.
	 */
	private int sampleCpuPercent(long elapsed) {
		if (osBean != null) {
			com.sun.management.OperatingSystemMXBean b = (com.sun.management.OperatingSystemMXBean)osBean;
			long curTime = b.getProcessCpuTime();
			if(curTime > -1) {
				int cpuPercent = 0;
				if (lastSampleTime > 0)
					cpuPercent = (int)((curTime - lastProcessCpuTime) *10000/1000000/elapsed/b.getAvailableProcessors());
				lastProcessCpuTime = curTime;
				lastCpuPercent = cpuPercent / 100;
				return cpuPercent;
			}
		}
		return -1;
	}

	public List getDescriptions() {
		if(stats == null)
			initialize();
		return stats;
	}

	public SystemMetricsCollector initialize() {
		stats = new ArrayList();
		memoryPools = ManagementFactory.getMemoryPoolMXBeans();
		for (Iterator iterator = memoryPools.iterator(); iterator.hasNext();) {
			MemoryPoolMXBean pool = (MemoryPoolMXBean) iterator.next();
			MemoryUsage usage = pool.getUsage();
			long maxValue = usage == null ? 0 : usage.getMax();
			if (pool.getType() == MemoryType.HEAP) {
				stats.add(new DescriptionEntry(pool.getName(), (byte) 1, maxValue));
				stats.add(new DescriptionEntry(pool.getName(), (byte) 2, maxValue));
			} else {
				stats.add(new DescriptionEntry(pool.getName(), (byte) 4, maxValue));
				stats.add(new DescriptionEntry(pool.getName(), (byte) 5, maxValue));
			}
		}
		gcBeans = new ArrayList(ManagementFactory.getGarbageCollectorMXBeans());
		for(Iterator it = gcBeans.iterator(); it.hasNext();) {
			GarbageCollectorMXBean bean = (GarbageCollectorMXBean) it.next();
			// Collectors that report -1 are removed from gcBeans, so the sample array has no slot
			// for them.
			if(bean.getCollectionTime() == -1)
				it.remove();
			else stats.add(new DescriptionEntry(bean.getName(), (byte)8, -1));
		}
		try {
			Class  osBeanClass = Class.forName("com.sun.management.OperatingSystemMXBean");
			// osBean is assigned before isProcessCpuAvailable runs because that method reads the
			// field, and isInstance is tested first so the cast there cannot fail.
			osBean =  ManagementFactory.getOperatingSystemMXBean();
			if(osBeanClass.isInstance(osBean) && isProcessCpuAvailable()) {
				stats.add(new DescriptionEntry("CPU usage", (byte)7, -1));
			} else osBean = null;
		} catch (ClassNotFoundException e) {
			// no com.sun.management.OperatingSystemMXBean available -> ignore
		}
		lastGcTimes = new long[gcBeans.size()];
		return this;
	}

    public int getThresholdPercent() {
	    return lastCpuPercent;
    }
}
