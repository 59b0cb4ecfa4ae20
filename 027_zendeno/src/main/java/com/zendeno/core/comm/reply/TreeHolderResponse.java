package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.CallNode;
import com.zendeno.core.data.PayloadRecord;

import java.io.IOException;

/**
 * A reply that holds one tree: a marker byte 1 and the root node, or a zero byte for no tree.
 * Legacy replies carry payload records, the others plain call nodes. Subclasses read their own
 * fields after super.read or super.readFrom.
 */
public abstract class TreeHolderResponse extends Response
{
	private CallNode snapshot;

	public CallNode getSnapshot()
	{
		return snapshot;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);
		readFrom(input);
	}

	public void readFrom(DataReader in) throws IOException
	{
		if (in.readByte() == 1) {
			snapshot = isLegacy() ? new PayloadRecord() : new CallNode();
			snapshot.readFrom(in);
		}
	}

	protected abstract boolean isLegacy();

	public boolean isSummary()
	{
		return false;
	}

	public boolean isLive()
	{
		return false;
	}
}
