/*
 * Static helpers for building aggregation keys and child nodes. getOrCreateNode keeps one HeapNode
 * per key in a map. writeFieldRef and walkClassRefs fill a reusable NodeHeader with the key for a
 * field, static field, constant, interface, class loader or superclass. walkClassRefs then passes
 * each key to a visitor with the referenced index.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.ConstantEntry;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.PlaceholderNode;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

public class AggregationUtil {
    /**
     * The node itself is stored as its own map key, so later lookups by nodeKey find it only if
     * HeapNode's equality matches that of the key it was built from. nodeInit runs once, and only
     * on creation.
     */
    public static HeapNode getOrCreateNode(
            Map<AggregateKey, HeapNode> currentNodes, HeapNode parent, AggregateKey nodeKey, Consumer<HeapNode> nodeInit) {
        HeapNode heapNode = currentNodes.get(nodeKey);
        if (heapNode == null) {
            heapNode = new HeapNode(parent, nodeKey.getType(), nodeKey.getObjectId(), nodeKey.getAddress(), nodeKey.getDepth());
            nodeInit.accept(heapNode);
            currentNodes.put(heapNode, heapNode);
        }
        return heapNode;
    }

    public static void writeFieldRef(
            NodeHeader nodeKey, long id, ArrayList<FieldDescriptor> fields, int index) {
        FieldDescriptor fieldDescriptor;
        // When fields is non-null, index must be within its size. A descriptor with a defining
        // class keys the field by that class and its modifiers, and otherwise the field is keyed
        // by id and slot index.
        if (fields != null && (fieldDescriptor = fields.get(index)) != null) {
            ClassData definingClass = fieldDescriptor.getDefiningClass();
            if (definingClass != null) {
                nodeKey.assign(ReferenceType.INSTANCE_FIELD, definingClass.getClassId(), 0, fieldDescriptor.getModifiers());
                return;
            }
        }
        nodeKey.assign(ReferenceType.INSTANCE_FIELD, id, 0, index);
    }

    /**
     * The same nodeKey object is reassigned before each visit, so a visitor that keeps a key must
     * copy it.
     */
    public static void walkClassRefs(
            HeapAnalysis profiler, NodeHeader nodeKey, ClassRecord classRecord, NodeVisitor nodeVisitor) throws IOException {
        ClassData classData = classRecord.getClassData();
        ArrayList<FieldDescriptor> staticFields = classData.getStaticFields();
        ArrayList<Long> staticIds = classRecord.getStaticIds();

        // Without field descriptors, every static id is visited under slot 0. With descriptors,
        // only object-typed fields are visited, and staticIds must then be at least as long as
        // staticFields.
        if (staticFields == null) {
            for (int i = 0; i < staticIds.size(); i++) {
                nodeKey.assign(ReferenceType.STATIC_FIELD, classData.getClassId(), 0, 0);
                nodeVisitor.visit(nodeKey, classRecord, unboxIdOrMinusOne(staticIds.get(i)));
            }
        } else {
            for (int i = 0; i < staticFields.size(); i++) {
                if (staticFields.get(i).isObjectType()) {
                    nodeKey.assign(ReferenceType.STATIC_FIELD, classData.getClassId(), 0, i);
                    nodeVisitor.visit(nodeKey, classRecord, unboxIdOrMinusOne(staticIds.get(i)));
                }
            }
            for (ConstantEntry constantEntry : classRecord.getConstants()) {
                nodeKey.assign(ReferenceType.CONSTANT, classData.getClassId(), 0, 0);
                nodeVisitor.visit(nodeKey, classRecord, (int) constantEntry.getId());
            }
            for (PlaceholderNode placeholderNode : classRecord.getInterfaces()) {
                nodeKey.assign(ReferenceType.INTERFACES, classData.getClassId(), 0, 0);
                nodeVisitor.visit(nodeKey, classRecord, (int) placeholderNode.getId());
            }
            nodeKey.assign(ReferenceType.CLASS_LOADER, classData.getClassId(), 0, 0);
            nodeVisitor.visit(nodeKey, classRecord, (int) classRecord.getClassLoader().getId());
            if (classData.getSuperClass() != null) {
                // The superclass is visited only when it is found in the class map.
                ClassRecord superClassRecord = profiler.getClassMap().get(classData.getSuperClass());
                if (superClassRecord != null) {
                    nodeKey.assign(ReferenceType.SUPERCLASS, classData.getClassId(), 0, 0);
                    nodeVisitor.visit(nodeKey, classRecord, (int) superClassRecord.getId());
                }
            }
        }
    }

    private static int unboxIdOrMinusOne(Long id) {
        // A null id maps to -1, the value AggregatingFilter skips.
        return id == null ? -1 : id.intValue();
    }

    public interface NodeVisitor {
        void visit(AggregateKey key, ObjectInfo objectInfo, int index) throws IOException;
    }
}
