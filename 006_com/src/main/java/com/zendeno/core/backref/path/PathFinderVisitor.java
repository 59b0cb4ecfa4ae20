/*
 * Follows one step of a reference path described by criteria. When the step matches, the rest of
 * the path is evaluated through owner.evaluateNode or owner.evaluateFrom at the next depth, and
 * the returned IdSet goes into results[0]. accept decides from the record's kind whether this step
 * applies, and visit checks each reference. finish handles records where no reference matched,
 * continuing with -1 as the target. The fields matched and matchedObject carry state from accept
 * through visit to finish.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.comm.command.StringMatchType;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.NamedReferenceClass;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class PathFinderVisitor extends ObjectVisitor {
    boolean matched = false;
    HeapClassData matchedObject;
    final NamedReferenceClass criteria;
    final IdSet[] results;
    final int depth;
    final List path;
    final StringMatchType progress;

    final HeapExpressionEvaluator owner;

    PathFinderVisitor(final HeapExpressionEvaluator owner2,
                      final NamedReferenceClass criteria2,
                      final IdSet[] results2,
                      final int depth2,
                      final List path2,
                      final StringMatchType progress2)
    {
        super();
        this.owner = owner2;
        this.criteria = criteria2;
        this.results = results2;
        this.depth = depth2;
        this.path = path2;
        this.progress = progress2;
    }

    @Override
    public boolean accept(ObjectRecord record) throws IOException {
        // A class link matches when the record is a class object whose class id equals the holder
        // id. The class's dump is then evaluated at the same depth, while INSTANCES below moves to
        // depth + 1.
        if (criteria.getReferenceType().isClassLink() &&
                record.getKind() == HeapItemType.CONCRETE_CLASS &&
                criteria.getHolderId().equals(record.getClassInfo().getClassId())) {
            ClassDump loopClass = (ClassDump) owner.source.getClassEntries().get(record.getClassInfo());
            results[0] = owner.evaluateNode(loopClass, depth, path, progress);
            return false;
        }

        // An INSTANCES step goes from an object to its class's dump. A record with no ClassDump
        // leaves results untouched.
        if (criteria.getReferenceType() == ReferenceKind.INSTANCES) {
            ClassDump loopClass = (ClassDump) (owner.source.getClassEntries().get(record.getClassInfo()));
            if (loopClass != null) {
                results[0] = owner.evaluateNode(loopClass, depth + 1, path, progress);
            }
            return false;
        }

        // For a field step on a plain instance, the class is kept so that visit can look up the
        // field for each reference.
        if (criteria.getReferenceType() == ReferenceKind.INSTANCE_FIELD &&
                record.getKind() == HeapItemType.INSTANCE_OF_CLASS) {
            matchedObject = record.getClassInfo();
            return true;
        }

        if (criteria.getReferenceType() == ReferenceKind.CLASS_ARRAY_CONTENT &&
                record.getKind() == HeapItemType.OBJECT_ARRAY) {
            return true;
        }

        return false;
    }

    @Override
    public boolean visit(int target, int listIndex, boolean hierarchy) throws IOException
    {
        // Each element of an object array continues the path. The element results are merged into
        // results[0].
        if (criteria.getReferenceType() == ReferenceKind.CLASS_ARRAY_CONTENT) {
            matched = true;
            IdSet res = owner.evaluateFrom(target, depth + 1, path, progress);
            if (results[0] == null) {
                results[0] = res;
            } else {
                if (res != null) {
                    results[0].addAll(res);
                }
            }
            return true;
        }
        if (matchedObject != null) {
            // listIndex is used as the position in getAllInstanceFields. Both the field name and
            // the defining class id must match, so a same-named field declared by another class in
            // the hierarchy is not taken.
            HeapFieldDescriptor desc = (HeapFieldDescriptor) matchedObject.getAllInstanceFields().get(listIndex);
            if (desc.getName().equals(criteria.getName()) &&
                    criteria.getHolderId().equals(desc.getDefiningClass().getClassId())) {
                matched = true;
                results[0] = owner.evaluateFrom(target, depth + 1, path, progress);
                return false;
            }
        }
        return true;
    }

    @Override
    public void finish() throws IOException {
        // When no reference matched but the class declares the wanted field, the path continues
        // with -1 as the target. An unmatched record without a field class, such as an object
        // array with no elements, also continues with -1.
        if (!matched && matchedObject != null) {
            for (HeapFieldDescriptor desc : (ArrayList<HeapFieldDescriptor>) matchedObject.getAllInstanceFields()) {
                if (desc.getName().equals(criteria.getName()) &&
                        criteria.getHolderId().equals(desc.getDefiningClass().getClassId())) {
                    results[0] = owner.evaluateFrom(-1, depth + 1, path, progress);
                }
            }
        } else if (!matched) {
            results[0] = owner.evaluateFrom(-1, depth + 1, path, progress);
        }
    }
}
