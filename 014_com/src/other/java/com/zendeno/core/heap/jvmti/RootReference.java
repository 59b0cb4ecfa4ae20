/*
 * Parses one root record: a type byte, an object id, then either a frame index and a thread key or
 * a single U4 that is read and discarded.
 */
package com.zendeno.core.heap.jvmti;

import com.zendeno.core.analysis.FieldEntry;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.heap.io.DataReader;

import java.io.IOException;

public class RootReference extends FieldEntry
{
	@Override
	public void read(HeapAnalysis vm) throws IOException
	{
		DataReader reader = vm.getLoader();
		this.type = ReferenceType.fromId(reader.readUnsignedByte());
		this.objectId = reader.readId();
		// Only JNI-local and Java-frame roots at level 36 or higher carry a frame and a thread;
		// JvmtiHeapReader.onOpen later maps the thread key to a thread id.
		if (vm.getMinHeapSize() >= 36 && (this.type == ReferenceType.JNI_LOCAL || this.type == ReferenceType.JAVA_FRAME))
		{
			this.frameIndex = reader.readU4();
			this.threadId = reader.readLong();
		}
		else
		{
			reader.readU4();
		}
	}
}
