/*
 * Request that writes grouped object locations to the agent output, after a type byte, the
 * revision, the probe selection and the reset flag. Each group is written as a short count
 * followed by its locations, each written with the same version argument z.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.recording.ProbeSelection;

import java.io.IOException;
import java.util.List;

public class ObjectListMessage extends BaseRequest
{

	private final static int TYPE_ID = 6;

	private int revision;
	private List<List<ObjectLocation>> groups;
	private final ProbeSelection context;
	private boolean reset;


	public ObjectListMessage(
			int id,
			List<List<ObjectLocation>> groups,
			int revision,
			ProbeSelection context,
			boolean reset)
	{
		super(id);
		this.groups = groups;
		this.revision = revision;
		this.context = context;
		this.reset = reset;
	}

	@Override
	public void write(AgentDataOutput output, int z) throws IOException
	{
		output.writeByte(TYPE_ID);

		output.writeInt(revision);
		ProbeSelection.writeSelection(context, output);
		output.writeBoolean(reset);

        // A null group list is sent as zero groups, so the receiver gets the same bytes as for an
        // empty list.
        if (groups == null) {
            output.writeShort(0);
		} else {
            output.writeShort(groups.size());
			for (List<ObjectLocation> itemList : groups) {
                // Each group's length goes out as a short before its locations, so the nested
                // lists can be read back by count.
                output.writeShort(itemList.size());
                for (ObjectLocation filterItem : itemList) {
                    filterItem.write(output, z);
				}
			}
		}
	}
}
