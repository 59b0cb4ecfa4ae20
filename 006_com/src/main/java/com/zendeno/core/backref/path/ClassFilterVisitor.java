/*
 * Checks objects during a heap walk for a CollectionRefWalker and reports results through
 * one-element boolean arrays shared with the caller. accept sets found[0] when the record is an
 * object array and checkArrays is set, when a non-class record's class info reports
 * isSubclassOf(className), or when matchArrayNames is set, className starts with "[L" and the
 * record is an object array. When targets is non-empty and the record is a class instance, accept
 * instead caches that class's field list and returns true, the only branch that does so. visit
 * then sets hit[0] when a field holding targetId equals one of targets.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;
import java.util.List;

class ClassFilterVisitor extends ObjectVisitor {
    final CollectionRefWalker owner;
    final boolean checkArrays;
    /**
     * One-element out parameter; the caller reads found[0] after the walk.
     */
    final boolean[] found;
    final String className;
    final boolean matchArrayNames;
    final HeapFieldDescriptor[] targets;
    final long targetId;
    /**
     * One-element out parameter for the field match, read by the caller like found.
     */
    final boolean[] hit;
    /**
     * Field list of the record last accepted; visit indexes it by fieldIndex, so it must come from
     * the same record.
     */
    List referrerList;

    ClassFilterVisitor(CollectionRefWalker owner, boolean checkArrays, boolean[] found, String className, boolean matchArrayNames, HeapFieldDescriptor[] targets, long targetId, boolean[] hit) {
        this.owner = owner;
        this.checkArrays = checkArrays;
        this.found = found;
        this.className = className;
        this.matchArrayNames = matchArrayNames;
        this.targets = targets;
        this.targetId = targetId;
        this.hit = hit;
    }

    @Override
    public boolean accept(ObjectRecord record) throws IOException {
        if (record.getKind() == HeapItemType.OBJECT_ARRAY && this.checkArrays) {
            this.found[0] = true;
            return false;
        } else if (record.getKind() != HeapItemType.CONCRETE_CLASS && record.getClassInfo() != null && record.getClassInfo().isSubclassOf(this.className)) {
            this.found[0] = true;
            return false;
        } else if (this.matchArrayNames && this.className.startsWith("[L") && record.getKind() == HeapItemType.OBJECT_ARRAY) {
            this.found[0] = true;
            return false;
        } else if (this.targets.length > 0 && record.getKind() == HeapItemType.INSTANCE_OF_CLASS && record.getClassInfo() != null) {
            // remember the field list so that visit can resolve field indexes
            this.referrerList = record.getClassInfo().getAllInstanceFields();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean visit(int objectId, int fieldIndex, boolean flagged) throws IOException {
        // Only references to targetId are compared; other ids return true at once.
        if (objectId == this.targetId) {
            HeapFieldDescriptor[] targets = this.targets;
            int count = targets.length;

            for(int i = 0; i < count; ++i) {
                HeapFieldDescriptor target = targets[i];
                if (((HeapFieldDescriptor)this.referrerList.get(fieldIndex)).equals(target)) {
                    this.hit[0] = true;
                    // Returns false at the first target field that matches.
                    return false;
                }
            }
        }

        return true;
    }
}
