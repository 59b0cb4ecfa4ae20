/*
 * Extends node data with three flags and two times, all read after the tree, and derives a
 * percentage from those times.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreeNode2;

import java.io.IOException;

public abstract class ProfiledNodeData extends NodeData implements FlagProvider {

	private boolean flagA;

	private boolean flagB;

	private boolean flagC;

	private long selfTime;

	private long totalTime;

	protected ProfiledNodeData(BaseConnection connection) {
		super(connection);
	}

	public ProfiledNodeData(BaseConnection connection, CallTreeNode2 node) {
		super(connection, node);
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		super.read(dr, protocolVersion);
		// On the stream the order is flagC, flagA, flagB, then self time and total time; changing
		// the order would assign the values to the wrong fields.
		flagC = dr.readBoolean();
		flagA = dr.readBoolean();
		flagB = dr.readBoolean();
		selfTime = dr.readLong();
		totalTime = dr.readLong();
	}

	public boolean isFlagA() {
		return flagA;
	}

	public boolean isFlagB() {
		return flagB;
	}

	public int getPercent() {
		// For example, selfTime 30 and totalTime 70 give 70 * 100 / 100 = 70. When both are zero
		// the method returns 0 instead of dividing by zero.
		long s = selfTime + totalTime;
		if (s == 0) {
			return 0;
		}
		return (int) (totalTime * 100 / s);
	}

	@Override
	public boolean isFlagC() {
		return flagC;
	}

}
