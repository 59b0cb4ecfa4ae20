/*
 * Heap reader built with IndexedRecordFactory that can overwrite an item's primitive values with
 * fresh ones from the connected agent. refreshValues sends a primitive data command for the item
 * and writes the returned values into its data list. canRefresh decides whether that is attempted
 * at all.
 */
package com.zendeno.core.indexed;

import com.zendeno.core.analysis.AnalysisSettings;
import com.zendeno.core.D.reader.AbstractHeapReader;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.ArchiveFormat;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.commands.heap.PrimitiveDataCommand;
import com.zendeno.core.comm.data.ObjectListResponse;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.HeapItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RefreshingReader extends AbstractHeapReader
{


	public RefreshingReader(File originalFile,
			AgentCommThread commThread,
			AnalysisSettings settings,
			int firstId,
			ArchiveFormat archiveFormat,
			int firstLevel,
			File progress) throws IOException
	{
		super(originalFile,

				commThread,

				settings,

				firstId,

				new IndexedRecordFactory(),

				archiveFormat,

				firstLevel,
				progress);

	}

	protected void refreshValues(HeapItem hi)
	{
		// Null items and object arrays are never refreshed.
		if (hi != null && canRefresh() && hi.getType() != FieldType.OBJECT_ARRAY)
		{
			final ObjectListResponse resp;
			try
			{
				resp = (ObjectListResponse)settings.executeCommand(
						CommandType.HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA, new PrimitiveDataCommand(hi, objectStore.findById(hi.getId())));
			} catch (IOException e)
			{
				// A failed command is printed and leaves the item untouched.
				e.printStackTrace();
				return;
			}
			try
			{
				if (resp != null && resp.getItems() != null)
				{
					// The item is marked only when the response carries a value list.
					hi.setMarked(true);
					if (hi.getType() == FieldType.CLASS || hi.getType() == FieldType.INSTANCE)
					{
						ArrayList<FieldInfo> fields;
						if (hi.getType() == FieldType.CLASS)
						{
							fields = hi.getClassDesc().getStaticFields();
						} else
						{
							fields = hi.getClassDesc().getAllFields();
						}
						// the response only holds values of the non-reference fields
						int a = 0;
						// Values are consumed in field order. For fields [ref, int, ref, long],
						// response items 0 and 1 go to data slots 1 and 3. Data must already hold
						// a slot for each field. A short response throws
						// IndexOutOfBoundsException, which is caught below after the earlier slots
						// are already set.
						for (int f = 0; f < fields.size(); f++)
						{
							if (!fields.get(f).isReference())
							{
								hi.getData().set(f, resp.getItems().get(a++));
							}
						}
					} else
					{
						// For other types, the data list is replaced wholesale by the response
						// items.
						hi.getData().clear();
						hi.getData().addAll(resp.getItems());
					}
				}
			} catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}
	}

	private boolean canRefresh()
	{
		// Refresh requires the settings to be ready, and is off when the mode is JVMTI11 with
		// exactSizes set.
		return settings.isReady() && !(settings.getMode() == AgentInterface.JVMTI11 && exactSizes);
	}

}
