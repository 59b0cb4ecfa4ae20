/*
 * Collects complexity method records from a stream: while a leading boolean reads true, one
 * ComplexityMethodData is read and appended. Repeated reads keep adding to the same list.
 */
package com.zendeno.core.data;

import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.io.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComplexityData extends ProfilingData {

	private List<ComplexityMethodData> entries = new ArrayList<>();

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		while (dr.readBoolean()) {
			ComplexityMethodData entry = new ComplexityMethodData(dr, protocolVersion);
			entries.add(entry);
		}
	}

	public List<ComplexityMethodData> getEntries() {
		return entries;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean hasResult() {
		return false;
	}

	@Override
	public String toString() {
		return "ComplexityData{" +
				"entries=" + entries +
				"} " + super.toString();
	}
}
