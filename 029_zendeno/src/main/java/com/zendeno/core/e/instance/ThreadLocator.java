/*
 * Looks up the heap object of a thread by its numeric thread id and returns it in a new temporary
 * data set. The set stays empty when nothing matches or the session has no primitive data.
 * THREAD_OBJECT GC roots are searched first, then instances of java.lang.VirtualThread. Both
 * searches read the id at the field index chosen by findThreadIdIndex and set the matching
 * object's id to its heap index.
 */
package com.zendeno.core.e.instance;

import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.InstanceDump;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.util.intset.SampleStats;

import java.io.IOException;

public class ThreadLocator
{
	private final AbstractHeapAnalysis session;

	public ThreadLocator(AbstractHeapAnalysis session)
	{
		this.session = session;
	}

	/**
	 * Find the thread object with the given thread id, first among the thread object GC roots,
	 * then among the instances of java.lang.VirtualThread.
	 * @param threadId the id of the thread
	 * @return an object group containing the thread object, if one was found
	 * @throws IOException when an I/O error occurs
	 */
	public DataPool buildGraph(long threadId) throws IOException
	{
		DataPool result = session.createTempDataSet(false);

		if (session.hasPrimitiveData())
		{
			InstanceDump instance = findThreadObject(threadId);
			if (instance != null)
			{
				// The index set by the lookup is narrowed to int when added to the group.
				result.addInfo(instance, (int)instance.getIndex());
			}
			else
			{
				instance = findVirtualThread(threadId);
				if (instance != null) result.addInfo(instance, (int)instance.getIndex());
			}
		}
		return result;
	}

	private InstanceDump findVirtualThread(long threadId) throws IOException
	{
		// Only the first class record with this name and a non-empty instance set is used; other
		// records with the same name are ignored.
		ClassRecord vt = session.getClassDescs().values().stream()
				.filter(cr -> "java.lang.VirtualThread".equals(cr.getClassName()) && cr.getCollectionInfo() != null && !cr.getCollectionInfo().isEmpty())
				.findFirst().orElse(null);
		if (vt != null)
		{
			SampleStats instances = vt.getCollectionInfo();

			int threadIdIndex = findThreadIdIndex(vt);
			if (instances != null && threadIdIndex > -1)
			{
				IntIterator iter = instances.intIterator();
				while (iter.hasNext())
				{
					int index = iter.nextInt();
					InstanceDump object = (InstanceDump) session.getHeapItem(index);
					if (object != null)
					{
						Object value = object.getValues(session.getHeapReader()).get(threadIdIndex);
						// Values that are not Long, including null, never match.
						if (value instanceof Long && ((Long)value).longValue() == threadId)
						{
							object.setId(index);
							return object;
						}
					}
				}
			}
		}
		return null;
	}

	private InstanceDump findThreadObject(long threadId) throws IOException
	{
		// GC roots are scanned only when the dump source knows the id; the lambda returns null for
		// every root that does not match.
		if (session.getDumpSource().lookupId(threadId) != null) {
			return session.getGcRootsFile().findRoot(t -> {
                if (t.getReferenceKind() == ReferenceType.THREAD_OBJECT) {
                    int index = (int) t.getIndex();
                    InstanceDump object = (InstanceDump) session.getHeapItem(index);
                    if (object != null && readThreadId(session.getHeapReader(), object) == threadId) {
                        object.setId(index);
                        return object;
                    }
                }
                return null;
            });
		}
		return null;
	}

	private static long readThreadId(AbstractBuffer buffer, InstanceDump object) throws IOException
	{
		if (object.getClassDesc() != null)
		{
			int threadIdIndex = findThreadIdIndex(object.getClassDesc());
			if (threadIdIndex != -1)
			{
				Object value = object.getValues(buffer).get(threadIdIndex);
				if (value instanceof Long) return (Long)value;
			}
		}
		// 0 is returned when there is no class record, no thread id field, or a value that is not
		// Long.
		return 0;
	}

	/**
	 * Returns the getAllFields index of the tid field declared by java.lang.Thread, which wins at
	 * once; otherwise the last uniqueId field from that class, or -1. For fields name, uniqueId,
	 * tid the result is 2; with only uniqueId at index 1 it is 1.
	 */
	private static int findThreadIdIndex(ClassRecord t)
	{
		int index = -1;
		for (int i = 0; i < t.getAllFields().size(); i++)
		{
			FieldInfo f = t.getAllFields().get(i);
			ClassRecord definingClass = f.getDefiningClass();
			if (definingClass != null && "java.lang.Thread".equals(definingClass.getClassName()))
			{
				if ("tid".equals(f.getName()))
				{
					return i;
				}
				else if ("uniqueId".equals(f.getName()))
				{
					index = i;
				}
			}
		}
		return index;
	}

}
