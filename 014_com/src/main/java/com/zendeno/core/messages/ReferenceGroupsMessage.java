/*
 * Request that writes reference groups to the agent output: type byte 4, the revision, the probe
 * selection, then a short count of groups. Each nested ReferenceGroup then writes its own
 * exclusive flag, a short item count and every object location it holds.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.recording.ProbeSelection;

import java.io.IOException;
import java.util.List;

public class ReferenceGroupsMessage extends BaseRequest
{

	private final static int TYPE_ID = 4;

	private final List<ReferenceGroup> entries;
	private final int revision;
	private final ProbeSelection context;


	public ReferenceGroupsMessage(
			int id,
			List<ReferenceGroup> list,
            int revision,
			ProbeSelection context)
	{
		super(id);
		this.entries = list;
		this.revision = revision;
		this.context = context;

	}

	@Override
	public void write(AgentDataOutput output, int z) throws IOException
	{
		output.writeByte(TYPE_ID);

		output.writeInt(revision);
		ProbeSelection.writeSelection(context, output);

		// A null entry list is sent as a zero count, the same as an empty list.
		if (entries == null) {
            output.writeShort(0);
		} else {
            output.writeShort(entries.size());
			for (ReferenceGroup entry : entries) {
				entry.writeTo(output, z);
			}
		}
	}

	/**
	 * items must be non-null by the time writeTo runs, because items.size() is read with no null
	 * check.
	 */
	public static class ReferenceGroup
	{

		private List<ObjectLocation> items;
		private boolean exclusive;

		public ReferenceGroup(List<ObjectLocation> list, boolean exclusive)
		{
			this.items = list;
			this.exclusive = exclusive;
		}

		public void writeTo(AgentDataOutput output, int z) throws IOException
		{
			output.writeBoolean(exclusive);
			output.writeShort(items.size());
			for (ObjectLocation item : items) {
				item.write(output, z);
			}
		}
	}
}
