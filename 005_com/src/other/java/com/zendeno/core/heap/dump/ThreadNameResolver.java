/*
 * Builds thread records from Thread objects in a heap dump. The constructor finds the
 * java.lang.VirtualThread class and the index of its tid field. addThread then loads one thread
 * object and locates its name, group, threadStatus and holder fields, falling back to the
 * Thread$FieldHolder object for group and status. It registers a StackFrame with the
 * ThreadRegistry and stores the initial state in threadStateSink, while virtual threads only map
 * their serial to the negated tid in carrierSink. Thread group names are resolved once per group
 * ID and cached.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.core.engine.hprof.HprofAnalysis;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.ReferenceValue;
import com.zendeno.core.model.ThreadStatus2;
import com.zendeno.core.snapshot.threads.ThreadRegistry;
import com.zendeno.core.util.collections.primitive.Cache;
import com.zendeno.core.util.collections.primitive.ChannelRegistry;
import com.zendeno.core.util.collections.primitive.IntKeyedStore;
import com.zendeno.core.util.collections.primitive.LongLongStore;

import java.io.IOException;

public class ThreadNameResolver {

    private final HprofAnalysis snapshot;
    private final ClassInfo virtualThreadClass;
    private final Cache<ThreadStatus2> threadStateSink;
    /**
     * Maps a thread group object ID to its resolved name, fallback names included, so each group
     * is loaded only once.
     */
    private ChannelRegistry<String> groupNameCache = new IntKeyedStore<>();
    /**
     * Receives the thread serial mapped to the negated tid for virtual threads.
     */
    private final LongLongStore carrierSink;
    /**
     * Index into VirtualThread's getAllFields, or -1 when the dump has no such class or field.
     */
    private final int tidFieldIndex;

    private static final String UNKNOWN_GROUP = "<unknown group>";

    public ThreadNameResolver(HprofAnalysis snapshot, Cache<ThreadStatus2> threadStateSink,
            LongLongStore carrierSink) {
        this.snapshot = snapshot;
        this.virtualThreadClass = (ClassInfo) snapshot.getClassStore()
                .getAll()
                .stream()
                .filter(i -> "java.lang.VirtualThread".equals(i.getClassName()))
                .findFirst()
                .orElse(null);
        this.threadStateSink = threadStateSink;
        this.carrierSink = carrierSink;
        this.tidFieldIndex = findTidFieldIndex();
    }

    /**
     * Only a field named tid that java.lang.Thread declares counts, and the first match wins.
     */
    private int findTidFieldIndex() {
        if (virtualThreadClass != null) {
            for (int i = 0; i < virtualThreadClass.getAllFields().size(); i++) {
                FieldDescriptor field = virtualThreadClass.getAllFields().get(i);
                ClassInfo type = field.getDeclaringClass();
                if (type != null && "java.lang.Thread".equals(type.getClassName())) {
                    if ("tid".equals(field.getName())) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * threadId is the heap ID passed to loadItem and stored in the StackFrame's int slot;
     * threadSerial keys both sinks.
     */
    public void addThread(int threadId, long threadSerial) throws IOException {
        HeapItem o = snapshot.loadItem(threadId, true);

        int nameIndex = -1;
        int groupIndex = -1;
        int statusIndex = -1;
        int fieldHolderIndex = -1;
        if (o.getClassInfo() != null) {
            // For a virtual thread only the negated tid is recorded for the thread serial.
            if (o.getClassInfo() == virtualThreadClass && tidFieldIndex > -1) {
                Object rawValue = o.getValues().get(tidFieldIndex);
                if (rawValue instanceof Long) {
                    // For example, a virtual thread with tid 42 records -42 under its serial and
                    // adds no StackFrame. A non-Long tid falls through with every index at -1.
                    carrierSink.record(threadSerial, -((Long) rawValue).longValue());
                    return;
                }
            } else {
                // The generic path for Thread objects.
                for (int i = 0; i < o.getClassInfo().getAllFields().size(); i++) {
                    // Indices are positions in getAllFields and are used to index getValues; a
                    // later field with the same name overwrites an earlier index.
                    FieldDescriptor field = o.getClassInfo().getAllFields().get(i);
                    ClassInfo type = field.getDeclaringClass();
                    if (type != null && "java.lang.Thread".equals(type.getClassName())) {
                        if ("name".equals(field.getName())) {
                            nameIndex = i;
                        } else if ("group".equals(field.getName())) {
                            groupIndex = i;
                        } else if ("threadStatus".equals(field.getName())) {
                            statusIndex = i;
                        } else if ("holder".equals(field.getName())) {
                            fieldHolderIndex = i;
                        }
                    }
                }
            }
        }

        // Without group and status fields on the Thread object, they are looked up
        // in the Thread$FieldHolder object reachable through the holder field.
        HeapItem fieldHolder = o;
        // The holder is only followed when Thread itself declares neither group nor threadStatus;
        // the name is still read from the thread object itself.
        if (fieldHolderIndex > -1 && groupIndex == -1 && statusIndex == -1) {
            Object rawValue = o.getValues().get(fieldHolderIndex);
            if (rawValue instanceof Long) {
                // Reference values are Long IDs narrowed to int, with -1 meaning no object.
                int holderId = ((Long) rawValue).intValue();
                if (holderId != -1) {
                    // If loadItem returns null, both indices stay -1, so the later status read
                    // does not touch the null holder and the group becomes empty.
                    fieldHolder = snapshot.loadItem(holderId, true);
                    if (fieldHolder != null && fieldHolder.getClassInfo() != null) {
                        ClassInfo cls = fieldHolder.getClassInfo();
                        for (int i = 0; i < cls.getAllFields().size(); i++) {
                            FieldDescriptor field = cls.getAllFields().get(i);
                            ClassInfo type = field.getDeclaringClass();
                            if (type != null && "java.lang.Thread$FieldHolder".equals(type.getClassName())) {
                                if ("group".equals(field.getName())) {
                                    groupIndex = i;
                                } else if ("threadStatus".equals(field.getName())) {
                                    statusIndex = i;
                                }
                            }
                        }
                    }
                }

            }
        }

        // Submit the new thread record with whatever we have found.
        StackFrame frame = new StackFrame(threadSerial, readStringValue(o, nameIndex),
                readStringField(fieldHolder, groupIndex), threadId);
        ((ThreadRegistry) snapshot.getDumpReader()).addFrame(frame);

        // Submit the initial thread state.
        if (statusIndex > -1) {
            Object rawValue = fieldHolder.getValues().get(statusIndex);
            if (rawValue instanceof Integer) {
                // fromFlags may yield null, in which case no initial state is stored.
                ThreadStatus2 threadState = ThreadStatus2.fromFlags(((Integer) rawValue).intValue());
                if (threadState != null) {
                    threadStateSink.put(threadSerial, threadState);
                }
            }
        }
    }

    /**
     * Returns an empty string for a missing index, a null object, an unresolved group or any
     * thrown error, which is printed.
     */
    private String readStringField(HeapItem threadObject, int threadGroupIndex) {
        try {
            if (threadGroupIndex <= -1 || threadObject == null) {
                return "";
            }

            String groupName = resolveGroupName(threadObject.getValues().get(threadGroupIndex));
            if (groupName == null) {
                return "";
            }

            return groupName;
        } catch (Throwable e) {
            // on any failure fall back to the default value
            e.printStackTrace();
            return "";
        }

    }

    private String resolveGroupName(Object rawValue) throws IOException {
        if (!(rawValue instanceof Long)) {
            return null;
        }
        int tgId = ((Long) rawValue).intValue();
        if (tgId == -1) {
            return null;
        }

        // Both real names and fallbacks are cached, so a group that fails once is not loaded
        // again.
        String result = groupNameCache.get(tgId);
        if (result != null) {
            return result;
        }

        String groupName = null;
        boolean isRoot = false;
        HeapItem tg = snapshot.loadItem(tgId, true);
        // Only objects whose class is exactly java.lang.ThreadGroup are inspected; anything else
        // ends up as the unknown group.
        if (tg instanceof ReferenceValue && tg.getClassInfo() != null &&
                "java.lang.ThreadGroup".equals(tg.getClassInfo().getClassName())) {
            for (int i = 0; i < tg.getClassInfo().getAllFields().size(); i++) {
                FieldDescriptor field = tg.getClassInfo().getAllFields().get(i);
                ClassInfo type = field.getDeclaringClass();
                if (type != null && "java.lang.ThreadGroup".equals(type.getClassName())) {
                    if ("name".equals(field.getName())) {
                        Object nameIdValue = tg.getValues().get(i);
                        if (nameIdValue instanceof Long) {
                            int nameId = ((Long) nameIdValue).intValue();
                            if (nameId != -1) {
                                // Group names are looked up by the name string's object ID through
                                // getListeners.
                                groupName = snapshot.getListeners().get(nameId);
                                if (groupName == "[ERROR]") {
                                    groupName = null;
                                }
                                // The loop stops once a name ID other than -1 is found, so a
                                // parent field listed after name is never examined.
                                break;
                            }
                        }
                    } else if ("parent".equals(field.getName())) {
                        Object parentId = tg.getValues().get(i);
                        if (parentId instanceof Long && ((Long) parentId).intValue() == -1) {
                            isRoot = true;
                        }
                    }
                }
            }
        }
        if (groupName == null) {
            groupName = UNKNOWN_GROUP;
        }
        // A group with no resolvable name and a parent of -1 is named system; one with any other
        // parent stays <unknown group>.
        if (isRoot && UNKNOWN_GROUP == groupName) {
            groupName = "system";
        }
        groupNameCache.put(tgId, groupName);
        return groupName;
    }

    /**
     * Resolves a field holding an object ID to text: arrays are joined from their values and
     * java.lang.String objects are looked up by ID. Anything else, a missing index, a -1 ID or any
     * thrown error gives <unknown>.
     */
    private String readStringValue(HeapItem parent, int fieldIndex) throws IOException {
        try {
            if (fieldIndex <= -1) {
                return "<unknown>";
            }

            Object fieldValue = parent.getValues().get(fieldIndex);
            if (!(fieldValue instanceof Long)) {
                return "<unknown>";
            }

            int fieldValueId = ((Long) fieldValue).intValue();
            if (fieldValueId == -1) {
                return "<unknown>";
            }

            HeapItem item = snapshot.loadItem(fieldValueId, true);
            if (item instanceof ArrayElement) {
                StringBuilder sb = new StringBuilder();
                // Each array value is appended in its string form, with no separator.
                for (Object o : item.getValues()) {
                    sb.append(o);
                }
                return sb.toString();
            } else if (item instanceof ReferenceValue && item.getClassInfo() != null &&
                    "java.lang.String".equals(item.getClassInfo().getClassName())) {
                return snapshot.getListeners().get(fieldValueId);
            } else {
                return "<unknown>";
            }
        } catch (Throwable e) {
            // on any failure fall back to the default value
            e.printStackTrace();
            return "<unknown>";
        }
    }
}
