/*
 * Samples JVM memory pools, garbage collectors and process CPU time through the platform MXBeans
 * and returns them as one int array per call. attach must run first: it picks the beans, fixes the
 * slot layout and passes names, type codes and maximums to the sampler in that same order.
 * getBuffer then fills the slots in that order, keeping the previous sample time, GC times and CPU
 * time so that counters can be turned into rates.
 */
package com.zendeno.agent;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModernSampleSource implements Sampler.SampleSource {
	/**
	 * Pool beans in platform order; each pool fills two buffer slots.
	 */
	private List memoryPools;
	/**
	 * Holds only collectors that report a collection time, so its indices line up with
	 * lastGcTimes.
	 */
	private List gcBeans;
	/**
	 * Non-null only when the com.sun extension is present and reports process CPU time; null means
	 * no CPU slot.
	 */
	private OperatingSystemMXBean osBean;
	private long[] lastGcTimes;
	private long lastCpuTime;
	private int sampleCount;
	/**
	 * Zero until the first getBuffer call, which therefore records baselines and reports zero
	 * rates.
	 */
	private long lastSampleTime;
	/**
	 * Stays -1 until a CPU sample is computed.
	 */
	private int lastCpuPercent = -1;
	
	public ModernSampleSource() {
	}
	
	public int[] getBuffer() {
		// Slot order must match the description order built in attach, or values would be shown
		// under the wrong names.
		int[] buffer = new int[sampleCount];
		
		int pos = 0;
		int usage;
		for (int i = 0; i < memoryPools.size(); i++) {
			MemoryPoolMXBean poolBean = (MemoryPoolMXBean) memoryPools.get(i);
			
			usage = (int) (poolBean.getUsage().getUsed() / 1024);
			buffer[pos++] = usage;
			
			usage = (int) (poolBean.getUsage().getCommitted() / 1024);
			buffer[pos++] = usage;
		}
		
		long currentTime = System.currentTimeMillis();
		long sampleDistance = currentTime - lastSampleTime;
		for (int i = 0; i < gcBeans.size(); i++) {
			GarbageCollectorMXBean gc = (GarbageCollectorMXBean) gcBeans.get(i);
			
			long gcTimeMillis = gc.getCollectionTime();
			
			int gcTime = 0;
			if (lastSampleTime != 0) {
				// Gives hundredths of a percent: 50 ms of collection in a 1000 ms interval yields
				// 50 * 10000 / 1000 = 500, that is 5.00%.
				gcTime = (int) (((gcTimeMillis - lastGcTimes[i]) * 10000) / sampleDistance);
			}
			buffer[pos++] = gcTime;
			
			// Stored on every call, including the first, so the next call measures only the new
			// collection time.
			lastGcTimes[i] = gcTimeMillis;
		}

		if (osBean != null) {
			buffer[pos++] = sampleCpuUsage(sampleDistance);
		}
		
		// Updated only after the GC and CPU rates are computed, since both divide by the interval
		// since the old value.
		lastSampleTime = currentTime;
		
		return buffer;
	}

	private boolean isCpuTimeSupported() {
		return ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuTime() > -1;
	}

	private int sampleCpuUsage(long sampleDistance) {
		com.sun.management.OperatingSystemMXBean bean = (com.sun.management.OperatingSystemMXBean) osBean;
		
		int result;
		long cpuTime = bean.getProcessCpuTime();
		if (cpuTime > -1) {
			result = 0;
			if (lastSampleTime > 0) {
				// Process CPU time is in nanoseconds; 500,000,000 ns over 1000 ms on 2 processors
				// gives 500,000,000 * 10000 / 1,000,000 = 5,000,000, then / 1000 = 5000, then / 2
				// = 2500, that is 25.00% per processor.
				result = (int) (((cpuTime - lastCpuTime) * 10000) / 1000000 / sampleDistance / bean.getAvailableProcessors());
			}						
			lastCpuTime = cpuTime;
			// Whole percent for getIndex, e.g. 2500 becomes 25.
			lastCpuPercent = result / 100;
		} else {
			result = -1;
		}
		return result;
	}

	public void attach(Sampler sampler) {
		List names = new ArrayList();
		List types = new ArrayList();
		List maximums = new ArrayList();
		
		// Heap pools get type codes 0x01 and 0x02, other pools 0x04 and 0x05; both entries carry
		// the pool maximum, which MemoryUsage reports as -1 when undefined.
		memoryPools = ManagementFactory.getMemoryPoolMXBeans();
		for (Iterator iter = memoryPools.iterator(); iter.hasNext();) {
			MemoryPoolMXBean poolBean = (MemoryPoolMXBean) iter.next();
			if (poolBean.getType() == MemoryType.HEAP) {
				names.add(poolBean.getName());
				types.add(new Integer(0x01));
				maximums.add(new Long(poolBean.getUsage().getMax()));

				names.add(poolBean.getName());
				types.add(new Integer(0x02));
				maximums.add(new Long(poolBean.getUsage().getMax()));
			} else {
				names.add(poolBean.getName());
				types.add(new Integer(0x04));
				maximums.add(new Long(poolBean.getUsage().getMax()));
				
				names.add(poolBean.getName());
				types.add(new Integer(0x05));
				maximums.add(new Long(poolBean.getUsage().getMax()));
			}
		}
		
		// Copied so that unsupported collectors can be removed through the iterator.
		gcBeans = new ArrayList(ManagementFactory.getGarbageCollectorMXBeans());
		for (Iterator iter = gcBeans.iterator(); iter.hasNext();) {
			GarbageCollectorMXBean gcBean = (GarbageCollectorMXBean) iter.next();
			if (gcBean.getCollectionTime() == -1) {
				iter.remove();
				continue;
			}
			
			names.add(gcBean.getName());
			types.add(new Integer(0x08));
			maximums.add(new Long(-1));
		}
		
		try {
			// If the extension interface is absent, the exception skips the assignment below, so
			// osBean stays null.
			Class clazz = Class.forName("com.sun.management.OperatingSystemMXBean");
			osBean = ManagementFactory.getOperatingSystemMXBean();
			if (clazz.isInstance(osBean) && isCpuTimeSupported()) {
				names.add("CPU usage");
				types.add(new Integer(0x07));
				maximums.add(new Long(-1));
			} else {
				osBean = null;
			}
		} catch (ClassNotFoundException ex) {
		}

		// Sized after unsupported collectors were removed, matching the GC slots in getBuffer.
		lastGcTimes = new long[gcBeans.size()];
		sampleCount = names.size();
		
		int[] cpuCodes = new int[sampleCount];
		for (int i = 0; i < sampleCount; i++) {
			cpuCodes[i] = ((Integer) types.get(i)).intValue();
		}

		long[] maximumValues = new long[sampleCount];
		for (int i = 0; i < sampleCount; i++) {
			maximumValues[i] = ((Long) maximums.get(i)).longValue();
		}
		sampler.initDescriptions((String[]) names.toArray(new String[sampleCount]), cpuCodes, maximumValues);
	}

	/**
	 * Last CPU usage in whole percent, or -1 before any CPU sample.
	 */
	public int getIndex() {
		return lastCpuPercent;
	}
}
