/*
 * Builds thread metadata from heap instances. recordThread finds the name, group, status and
 * holder fields declared by java.lang.Thread. When group and status aren't on the thread itself,
 * it follows the holder object's java.lang.Thread$FieldHolder fields. It then registers a
 * ThreadEntry with the HprofAnalysis dump source and writes the status into the shared
 * threadStatuses map. Virtual threads are instead recorded in threadIds under their negated tid,
 * and group names are cached per reference in groupNames.
 */
package com.zendeno.core.hprof.heap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.analysis.HprofAnalysis;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.engine.hprof.HprofHeapAnalysis;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.e.dominator.InstanceItem;
import com.zendeno.core.heap2.ThreadStatus2;

import java.io.IOException;
import java.util.List;

public class ThreadTracker {

	/**
	 * Also serves as a marker: resolveGroupName compares against this constant by identity to tell
	 * whether a name was found.
	 */
	private static final String UNKNOWN_GROUP = "<unknown group>";

	private final HprofHeapAnalysis heapAnalysis;
	private final ClassRecord virtualThreadClass;
	private final Long2ObjectMap<ThreadStatus2> threadStatuses;
	private final Long2LongMap threadIds;
	private final int tidFieldIndex;

	/**
	 * Grows for the tracker's lifetime, and unresolved groups are cached too, as UNKNOWN_GROUP or
	 * "system".
	 */
	private Int2ObjectMap<String> groupNames = new Int2ObjectOpenHashMap<>();

	public ThreadTracker(HprofHeapAnalysis heapAnalysis, Long2ObjectMap<ThreadStatus2> threadStatuses, Long2LongMap threadIds) {
		this.heapAnalysis = heapAnalysis;
		// Looked up once. It is null when the dump has no such class, which turns off the
		// virtual-thread path.
		this.virtualThreadClass = heapAnalysis.getClassDescs().values().stream()
				.filter(classRecord -> "java.lang.VirtualThread".equals(classRecord.getClassName()))
				.findFirst()
				.orElse(null);
		this.threadStatuses = threadStatuses;
		this.threadIds = threadIds;
		this.tidFieldIndex = findTidFieldIndex();
	}

	/**
	 * The returned index is used directly as an index into the values from getValues, or -1 when
	 * the field is absent.
	 */
	private int findTidFieldIndex() {
		if (virtualThreadClass != null) {
			for (int i = 0; i < virtualThreadClass.getAllFields().size(); i++) {
				final FieldInfo fieldInfo = virtualThreadClass.getAllFields().get(i);
				final ClassRecord declaringClass = fieldInfo.getDefiningClass();
				if (declaringClass != null) {
					final String declaringClassName = declaringClass.getClassName();
					if ("java.lang.Thread".equals(declaringClassName) && "tid".equals(fieldInfo.getName())) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	public void recordThread(int threadIndex, long threadId) throws IOException {
		HeapItem threadInstance = heapAnalysis.getHeapItem(threadIndex);
		int nameIndex = -1;
		int statusIndex = -1;
		int groupIndex = -1;
		int holderIndex = -1;
		final AbstractBuffer buffer = heapAnalysis.getHeapReader();
		if (threadInstance.getClassDesc() != null) {
			// For example, tid 42 stores threadId mapped to -42 and returns without a ThreadEntry
			// or status. If tid isn't a Long, every index stays -1 and the thread is recorded as
			// "<unknown>" with an empty group.
			if (threadInstance.getClassDesc() == virtualThreadClass && tidFieldIndex > -1) {
				final List<Object> values = threadInstance.getValues(buffer);
				Object value = values.get(tidFieldIndex);
				if (value instanceof Long) {
					threadIds.put(threadId, -((Long) value));
					return;
				}
			} else {
				// If a field name repeats, the last matching index wins.
				for (int i = 0; i < threadInstance.getClassDesc().getAllFields().size(); i++) {
					final FieldInfo fieldInfo = threadInstance.getClassDesc().getAllFields().get(i);
					final ClassRecord declaringClass = fieldInfo.getDefiningClass();
					if (declaringClass != null) {
						final String declaringClassName = declaringClass.getClassName();
						if ("java.lang.Thread".equals(declaringClassName)) {
							if ("name".equals(fieldInfo.getName())) {
								nameIndex = i;
							} else if ("group".equals(fieldInfo.getName())) {
								groupIndex = i;
							} else if ("threadStatus".equals(fieldInfo.getName())) {
								statusIndex = i;
							} else {
								if ("holder".equals(fieldInfo.getName())) {
									holderIndex = i;
								}
							}
						}
					}
				}
			}
		}
		HeapItem holder = threadInstance;
		// The holder is followed only when a holder field exists and neither group nor status was
		// found directly. Its value is a heap item index, and -1 means null.
		if (holderIndex > -1 && groupIndex == -1 && statusIndex == -1) {
			final List<Object> values = threadInstance.getValues(buffer);
			Object o = values.get(holderIndex);
			if (o instanceof Long) {
				int holderReference = ((Long) o).intValue();
				if (holderReference != -1) {
					// If this lookup returns null, groupNameAt yields "" and statusIndex stays -1,
					// so the holder is never dereferenced.
					holder = heapAnalysis.getHeapItem(holderReference);
					if (holder != null && holder.getClassDesc() != null) {
						ClassRecord holderClass = holder.getClassDesc();
						for (int i = 0; i < holderClass.getAllFields().size(); i++) {
							final FieldInfo holderFieldInfo = holderClass.getAllFields().get(i);
							final ClassRecord holderFieldDefiningClass = holderFieldInfo.getDefiningClass();
							if (holderFieldDefiningClass != null) {
								if ("java.lang.Thread$FieldHolder".equals(holderFieldDefiningClass.getClassName())) {
									if ("group".equals(holderFieldInfo.getName())) {
										groupIndex = i;
									} else if ("threadStatus".equals(holderFieldInfo.getName())) {
										statusIndex = i;
									}
								}
							}
						}
					}
				}
			}
		}
		// The name always comes from the thread itself; the group comes from the holder when one
		// was followed.
		final ThreadEntry threadEntry = new ThreadEntry(threadId,
				readThreadName(threadInstance, nameIndex),
				groupNameAt(holder, groupIndex), threadIndex);
		((HprofAnalysis) heapAnalysis.getDumpSource()).addThread(threadEntry);
		// The status is read from the same object as the group. A non-Integer value, or null from
		// fromFlags, leaves threadStatuses unchanged.
		if (statusIndex > -1) {
			final List<Object> values = holder.getValues(buffer);
			final Object statusValue = values.get(statusIndex);
			if (statusValue instanceof Integer) {
				ThreadStatus2 threadStatus = ThreadStatus2.fromFlags(((Integer) statusValue).intValue());
				if (threadStatus != null) {
					threadStatuses.put(threadId, threadStatus);
				}
			}
		}
	}

	/**
	 * Returns "" when there is no group index or object, when resolution yields null, or when
	 * anything throws; errors are printed, not propagated.
	 */
	private String groupNameAt(HeapItem threadInstance, int groupIndex) {
		try {
			if (groupIndex > -1 && threadInstance != null) {
				String groupName = resolveGroupName(threadInstance.getValues(heapAnalysis.getHeapReader()).get(groupIndex));
				if (groupName != null) {
					return groupName;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Only Long values are references; -1 (a null reference) and non-Long values yield null.
	 */
	private String resolveGroupName(Object result) throws IOException {
		if (result instanceof Long) {
			int ref = ((Long) result).intValue();
			if (ref != -1) {
				String groupName = groupNames.get(ref);
				if (groupName != null) {
					return groupName;
				}
				AbstractBuffer buffer = heapAnalysis.getHeapReader();
				groupName = UNKNOWN_GROUP;
				boolean root = false;
				HeapItem group = heapAnalysis.getHeapItem(ref);
				// Anything that isn't an InstanceItem of java.lang.ThreadGroup keeps
				// UNKNOWN_GROUP.
				if (group instanceof InstanceItem && group.getClassDesc() != null
						&& "java.lang.ThreadGroup".equals(group.getClassDesc().getClassName())) {
					for (int i = 0; i < group.getClassDesc().getAllFields().size(); i++) {
						final FieldInfo fieldInfo = group.getClassDesc().getAllFields().get(i);
						final ClassRecord declaringClass = fieldInfo.getDefiningClass();
						if (declaringClass != null) {
							if ("java.lang.ThreadGroup".equals(declaringClass.getClassName())) {
								if ("name".equals(fieldInfo.getName())) {
									Object o = group.getValues(buffer).get(i);
									if (o instanceof Long) {
										int ref2 = ((Long) o).intValue();
										if (ref2 != -1) {
											String groupName2 = heapAnalysis.getStringDataProvider().readString(ref2);
											if (groupName2 != null && groupName2 != "[ERROR]") {
												groupName = groupName2;
											}
											// The scan stops at the first non-null name reference,
											// so a parent field after it is never checked. root
											// only changes the result when the name stayed
											// unresolved.
											break;
										}
									}
								} else if ("parent".equals(fieldInfo.getName())) {
									Object o = group.getValues(buffer).get(i);
									if (o instanceof Long) {
										int ref2 = ((Long) o).intValue();
										if (ref2 == -1) {
											root = true;
										}
									}
								}
							}
						}
					}
				}
				// A group with a null parent and no readable name is named "system".
				if (root) {
					if (groupName == UNKNOWN_GROUP) {
						groupName = "system";
					}
				}
				groupNames.put(ref, groupName);
				return groupName;
			}
		}
		return null;
	}

	/**
	 * A name stored as an array is built by concatenating its values' string forms, and a String
	 * instance is read through the string data provider. Anything else, and any exception, gives
	 * "<unknown>".
	 */
	private String readThreadName(HeapItem threadInstance, int nameIndex) throws IOException {
		try {
			if (nameIndex > -1) {
				Object o = threadInstance.getValues(heapAnalysis.getHeapReader()).get(nameIndex);
				if (o instanceof Long) {
					int nameRef = ((Long) o).intValue();
					if (nameRef != -1) {
						HeapItem heapItem = heapAnalysis.getHeapItem(nameRef);
						if (heapItem instanceof ArrayElement) {
							StringBuilder builder = new StringBuilder();
							for (Object v : heapItem.getValues(heapAnalysis.getHeapReader())) {
								builder.append(v);
							}
							return builder.toString();
						} else if (heapItem instanceof InstanceItem && heapItem.getClassDesc() != null
								&& "java.lang.String".equals(heapItem.getClassDesc().getClassName())) {
							return heapAnalysis.getStringDataProvider().readString(nameRef);
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "<unknown>";
	}

}
