/*
 * Reads per-class instance statistics, resolving classes through the given lookup; while a boolean
 * reads true, one ClassStats record is read.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.ClassStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InstanceData extends ProfilingData {

	private final ClassLookup registry;

	private final List<ClassStats> instances = new ArrayList<>();

	public InstanceData(ClassLookup registry) {
		this.registry = registry;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		while (dr.readBoolean()) {
			ClassStats classStats = ClassStats.read(dr, protocolVersion, registry);
			// A null result is skipped, which keeps the list free of nulls. The loop still goes on
			// to the next flag, and repeated reads append to the same list.
			if (classStats != null) {
				instances.add(classStats);
			}
		}
	}

	public List<ClassStats> getInstances() {
		return instances;
	}

	@Override
	public boolean isDetached() {
		return true;
	}

	@Override
	public boolean isPartial() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean hasResult() {
		return false;
	}
}
