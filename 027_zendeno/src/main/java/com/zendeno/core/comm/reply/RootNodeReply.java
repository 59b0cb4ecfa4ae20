/*
 * Reads an optional call-tree root after the inherited response fields. A flag byte of 1 means a
 * root follows, and subclasses that return true from isExtended get a PayloadRecord root instead
 * of a plain CallNode.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.CallNode;
import com.zendeno.core.data.PayloadRecord;

import java.io.IOException;

public class RootNodeReply extends Response
{
	private CallNode rootNode;

	public CallNode getRootNode()
	{
		return rootNode;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);

		if (input.readByte() == 1) {
			if (isExtended()) {
				rootNode = new PayloadRecord();
			} else {
				rootNode = new CallNode();
			}
			rootNode.readFrom(input);
		}
	}

	protected boolean isExtended()
	{
		return false;
	}

	public boolean isSummary()
	{
		return false;
	}

	public boolean isLive()
	{
		return false;
	}
}
