/*
 * Gathers object indices referenced from one heap object and passes them as ints to an IndexSink.
 * collectMatching keeps only references that fit a NamedReference filter. Collection-entry filters
 * use the analysis index set, and other filters go through visitRecords with a RecordVisitor that
 * picks which records to go into and which references to keep. collectReferences takes every
 * reference a class record holds: constants, class loader, superclass, the refs read by
 * collectInterfaceRefs, and field values. For class-linked filters, collectByFilter picks just one
 * of those groups. Long ids are narrowed with an (int) cast before they reach the sink.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.dump.outgoing.RecordVisitor;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassLoaderRef;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.ConstantEntry;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.calltree.PlaceholderNode;
import com.zendeno.core.calltree.ReferenceType;

import java.io.IOException;

public class ReferenceCollector {

    private HeapAnalysis analysis;

    public ReferenceCollector(HeapAnalysis analysis) {
        this.analysis = analysis;
    }

    public void collectMatching(int leftHandSide, NamedReference filter, IndexSink resultSet)
            throws IOException {

        // An index of -1 is treated as having no object, and nothing is added.
        if (leftHandSide == -1) {
            return;
        }

        // This is the value visitRef returns after a named-field match, so whether the visit goes
        // on after a match depends on analysis.hasCycleRefs().
        boolean safe = analysis.hasCycleRefs();

        // special processing for collection entries
        if (filter.getType().isCollectionEntry()) {
            boolean mapKey = filter.getType() == ReferenceType.MAP_KEY;
            // An entry is kept when its key flag equals mapKey. A MAP_KEY filter keeps only key
            // entries, and every other collection-entry type keeps only non-key entries.
            analysis.getIndexSet().forEachMatch(leftHandSide, true, (index, key) -> {

                // process only matching sequences
                if (key && mapKey || !key && !mapKey) {
                    resultSet.add(index);
                }
            });
        } else {

            analysis.visitRecords(leftHandSide, new RecordVisitor() {

                // Set when an INSTANCE record is entered for an INSTANCE_FIELD filter; visitRef
                // reads it to find field descriptors.
                ClassData holder;

                @Override
                public boolean visitEntry(RecordEntry entry) throws IOException {

                    // For the class record whose class id equals the filter's holder id, the
                    // matching group is taken straight from the ClassRecord, and the method
                    // returns false.
                    if (filter.getType().isClassLinked() &&
                            entry.getKind() == HeapObjectType.CLASS &&
                            filter.getHolderId() == entry.getObject().getClassId()) {

                        ClassRecord classRecord = analysis.getClassMap().get(entry.getObject());
                        collectByFilter(classRecord, filter, resultSet);
                        return false;
                    }

                    // This case adds the object id of the class record looked up for the entry's
                    // object, whatever the entry kind.
                    if (filter.getType() == ReferenceType.INSTANCE_OF_CLASS) {
                        ClassRecord classRecord = analysis.getClassMap().get(entry.getObject());
                        resultSet.add((int) classRecord.getObjectId());
                        return false;
                    }

                    if (filter.getType() == ReferenceType.INSTANCE_FIELD &&
                            entry.getKind() == HeapObjectType.INSTANCE) {

                        holder = entry.getObject();
                        return true;
                    }

                    // Only this case and the INSTANCE_FIELD case return true; every other entry
                    // returns false.
                    if (filter.getType() == ReferenceType.OBJECT_ARRAY_CONTENT &&
                        entry.getKind() == HeapObjectType.OBJECT_ARRAY) {
                        return true;
                    }

                    return false;
                }


                @Override
                public boolean visitRef(int ref, int field, boolean primitive) throws IOException {

                    // Array content filters keep every reference unchanged.
                    if (filter.getType() == ReferenceType.OBJECT_ARRAY_CONTENT) {
                        resultSet.add(ref);
                        return true;
                    }

                    if (holder != null) {
                        // An empty filter name keeps every reference of an instance whose class id
                        // equals the holder id. A named filter also checks the field's defining
                        // class, so two fields with the same name in a class and its superclass
                        // are told apart.
                        if (filter.getName().equals("")) {
                            if (filter.getHolderId() == holder.getClassId()) {
                                resultSet.add(ref);
                            }
                        } else {

                            // Looks up the field descriptor by the field index passed to visitRef.
                            FieldDescriptor fd = holder.getAllFields().get(field);
                            if (fd.getName().equals(filter.getName()) &&
                                filter.getHolderId() == fd.getDefiningClass().getClassId()) {

                                resultSet.add(ref);

                                return safe;
                            }
                        }

                    }

                    return true;
                }

                @Override
                public void end() throws IOException {
                }
            });
        }
    }

    /**
     * The order is constants, class loader, superclass, interface refs, then field values. When
     * isSafe() is false, every Number in getFieldValues is added. Otherwise a value is added only
     * if the static field at the same index is of object type, so both lists must line up by
     * index.
     */
    public void collectReferences(ClassRecord target, IndexSink result) throws IOException {
        ClassData data = target.getData();

        collectConstants(target, result);

        collectClassLoader(target, result);

        collectSuperclass(data, result);

        collectInterfaceRefs(target, result);

        if (!analysis.isSafe()) {
            collectFieldValues(target, result);
        } else {
            for (int i = 0; i < data.getStaticFields().size(); i++) {
                if (data.getStaticFields().get(i).isObjectType()) {
                    Object value = target.getFieldValues().get(i);
                    if (value instanceof Number) {
                        result.add(((Number)value).intValue());
                    }
                }
            }
        }
    }

    /**
     * Filter types with no case add nothing. A STATIC_FIELD filter with an empty name adds every
     * Number value. With a name, it stops at the first field whose name matches and adds that
     * field's value only if it is a Number.
     */
    private void collectByFilter(ClassRecord target, NamedReference filter, IndexSink result) throws IOException {

        ClassData data = target.getData();

        switch (filter.getType()) {

            case CONSTANT: collectConstants(target, result); break;
            case CLASS_LOADER: collectClassLoader(target, result); break;
            case SUPERCLASS: collectSuperclass(data, result); break;
            case STATIC_FIELD:
                if (filter.getName().equals("")) {
                    collectFieldValues(target, result);
                } else {
                    for (int i = 0; i < data.getStaticFields().size(); i++) {
                        if (data.getStaticFields().get(i).getName().equals(filter.getName())) {
                            Object value = target.getFieldValues().get(i);
                            if (value instanceof Number) {
                                result.add(((Number)value).intValue());
                            }
                            break;
                        }
                    }
                }
                break;
            case INTERFACES: collectInterfaceRefs(target, result); break;
        }
    }

    private void collectFieldValues(ClassRecord target, IndexSink result)
            throws IOException {

        for (int i = 0; i < target.getFieldValues().size(); i++) {
            Object value = target.getFieldValues().get(i);
            if (value instanceof Number) {
                result.add(((Number)value).intValue());
            }
        }
    }

    private void collectInterfaceRefs(ClassRecord target, IndexSink result)
            throws IOException {

        // Reads getConstantRefs and skips null slots.
        for (PlaceholderNode ref : target.getConstantRefs()) {
            if (ref != null) {
                result.add((int)ref.getTargetId());
            }
        }
    }

    private void collectSuperclass(ClassData data, IndexSink result)
            throws IOException {

        if (data.getSuperClass() != null) {
            // A superclass that has no entry in the class map adds nothing.
            ClassRecord classRecord = analysis.getClassMap().get(data.getSuperClass());
            if (classRecord != null) {
                result.add((int)classRecord.getObjectId());
            }
        }
    }

    private void collectClassLoader(ClassRecord target, IndexSink result)
            throws IOException {

        ClassLoaderRef loaderRef = target.getClassLoader();
        if (loaderRef != null) {
            result.add((int)loaderRef.getTargetId());
        }
    }

    private void collectConstants(ClassRecord target, IndexSink result)
            throws IOException {

        for (ConstantEntry constantEntry : target.getConstants()) {
            if (constantEntry != null) {
                result.add((int)constantEntry.getTargetId());
            }
        }
    }

    /**
     * Receives indices as int. Callers narrow long ids with (int), so an id beyond the int range
     * wraps around.
     */
    public interface IndexSink {
        void add(int index) throws IOException;
    }

}
