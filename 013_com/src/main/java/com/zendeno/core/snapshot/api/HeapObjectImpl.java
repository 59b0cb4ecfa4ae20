/*
 * Base heap object view built from an ObjectEntry. The of factory picks the subtype: class objects
 * always get HeapClassObject, and primitive arrays, strings and other instances get richer types
 * only when the dump has instance data. Id, size, record and descriptor are copied from the entry
 * at construction. Outgoing references are gathered through the dump's reference visitor and
 * incoming ones from its referrer index; both results are wrapped in a HeapObjectList over the
 * context.
 */
package com.zendeno.core.snapshot.api;

import com.zendeno.api.agent.heap.ClassDescriptor;
import com.zendeno.api.agent.heap.ClassObject;
import com.zendeno.api.agent.heap.HeapObject;
import com.zendeno.api.agent.heap.Instance;
import com.zendeno.api.agent.heap.PrimitiveArray;
import com.zendeno.api.agent.heap.StringInstance;
import com.zendeno.core.snapshot.DumpVisitor;
import com.zendeno.core.snapshot.objects.ObjectEntry;
import com.zendeno.core.snapshot.objects.ReferenceCallback;
import com.zendeno.core.model.ClassRecord;
import com.zendeno.core.model.HeapRecord;
import com.zendeno.core.heap2.HeapItemType;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class HeapObjectImpl implements HeapObject {

    protected final HeapContext context;
    protected final int id;
    private final long size;
    protected final HeapRecord record;
    protected final HeapClassDescriptor descriptor;

    public static HeapObjectImpl of(HeapContext context, ObjectEntry entry) {
        if (entry.getKind() == HeapItemType.CLASS) {
            return new HeapClassObject(context, entry);
        }

        // Object arrays, and every non-class object in a dump without instance data, fall through
        // to the plain base type.
        if (context.dump.hasInstanceData() && entry.getKind() != HeapItemType.OBJECT_ARRAY) {
            if (entry.getKind().isPrimitiveArray()) {
                return new PrimitiveArrayImpl(context, entry);
            }
            if (entry.getHeapRecord().getId() == context.stringClassId) {
                return new StringInstanceImpl(context, entry);
            }
            return new InstanceImpl(context, entry);
        }
        
        return new HeapObjectImpl(context, entry);
    }

    /**
     * Mirrors the choices in of for a record, but tells strings apart by class name instead of by
     * the context's String class id.
     */
    public static Class<? extends HeapObject> classOf(HeapRecord record, boolean frontend) {
        if (record.getKind() == HeapItemType.CLASS) {
            return ClassObject.class;
        }

        if (frontend && record.getKind() != HeapItemType.OBJECT_ARRAY) {
            if (record.getKind().isPrimitiveArray()) {
                return PrimitiveArray.class;
            }
            if (record.getName().equals("java.lang.String")) {
                return StringInstance.class;
            }
            return Instance.class;
        }

        return HeapObject.class;
    }


    protected HeapObjectImpl objectFor(Number objectId) {
        // Both null and -1 mean no object. A read failure is printed and also turned into null.
        if (objectId == null || objectId.intValue() == -1) return null;
        try {
            return of(context, context.dump.getObject(objectId.intValue()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected HeapObjectImpl(HeapContext context, ObjectEntry entry) {
        this.context = context;
        this.id = entry.getId();
        this.size = entry.getSize();
        this.record = entry.getHeapRecord();
        this.descriptor = context.descriptorOf(record);
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public ClassDescriptor classDescriptor() {
        return descriptor;
    }

    @Override
    public Collection<HeapObject> referencedObjects() {
        IntArrayList objectIds = new IntArrayList();
        try {
            context.dump.visitReferences(id, new ReferenceCallback() {
                @Override
                public boolean visit(int objectId, int offset, boolean primitive) throws IOException {
                    // Ids of -1 are skipped. The callback returns true for every reference.
                    if (objectId != -1) {
                        objectIds.add(objectId);
                    }
                    return true;
                }
            });
        } catch (IOException e) {
            // A read failure discards any ids already gathered and returns an empty list.
            return Collections.emptyList();
        }
        return new HeapObjectList(objectIds, context);
    }

    @Override
    public Collection<HeapObject> referencingObjects() {
        // The list is presized with the dump's referrer count for this object.
        IntCollection objectIds = new IntArrayList(context.dump.getReferrerCount(id));
        try {
            IntIterator refs = context.dump.getReferrers(id, true);
            while (refs.hasNext()) {
                int addr = refs.next();
                // Object referrers are added directly. For a class referrer, the class record
                // found under this object's id contributes all its static object ids. Other
                // referrer kinds are dropped.
                if (DumpVisitor.isObjectReference(addr)) {
                    objectIds.add(addr);
                } else if (DumpVisitor.isClassReference(addr)) {
                    ClassRecord classRecord = (ClassRecord) context.dump.getClassRecords().find(id);
                    if (classRecord != null && classRecord.getStaticData() != null && classRecord.getStaticData().getObjectIds() != null) {
                        objectIds.addAll(classRecord.getStaticData().getObjectIds());
                    }
                }
            }
        } catch (IOException e) {
            return Collections.emptyList();
        }
        return new HeapObjectList(objectIds, context);
    }

    @Override
    public String toString() {
        return classDescriptor().displayName() + " #" + id();
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the same runtime class and the same id, so a base view and a subtype view
        // of one object are not equal.
        if (o == null || getClass() != o.getClass()) return false;
        return ((HeapObjectImpl) o).id() == id();
    }

    @Override
    public int hashCode() {
        // The id is cast to int, which matches the int id field.
        return (int) id();
    }
}
