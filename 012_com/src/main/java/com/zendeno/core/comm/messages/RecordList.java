/*
 * Reads a count followed by that many heap snapshot records; the message answers true to both
 * pending and final.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.HeapSnapshotRecord;

import java.io.IOException;
import java.util.ArrayList;

public class RecordList extends MessagePayload
	{
	private ArrayList<HeapSnapshotRecord> items;

	public ArrayList<HeapSnapshotRecord> getItems()
		{
		return items;
		}

	public void readFrom(DataReader r) throws IOException
		{
		super.readFrom(r);
		// A new list is made on each call, so repeated reads replace earlier items, and a count of
		// zero or less yields an empty list rather than null.
		items = new ArrayList<HeapSnapshotRecord>();
		int cnt = r.readInt();
		for (int i=0; i<cnt; i++)
			{
			HeapSnapshotRecord record = new HeapSnapshotRecord();
			record.readFrom(r);
			this.items.add(record);
			}
		}

	public boolean isPending()
		{
		return true;
		}

	public boolean isFinal()
		{
		return true;
		}
	}
