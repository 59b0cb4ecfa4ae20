/*
 * Resolves one kind of reference from an object and passes each target id to a consumer.
 * Collection-entry kinds go to the sorter's visitReferences with a MatchingValueVisitor. All other
 * kinds go through addItemsFor with an InstanceScanner, which calls collectReferences back for
 * class-level kinds.
 */
package com.zendeno.core.heap.query;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.ClassReference;
import com.zendeno.core.model.ConstantReference;
import com.zendeno.core.model.DefaultNode;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.NamedReferenceClass;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;
import java.util.ArrayList;

public class ReferenceFinder {

    /**
     * Read by InstanceScanner, through its owner, to look up ClassDump entries.
     */
    HeapAnalysis snapshot;

    public ReferenceFinder(HeapAnalysis snapshot) {
        this.snapshot = snapshot;
    }

    public void findReferences(int objectId, NamedReferenceClass referenceKind, final ReferenceConsumer consumer) throws IOException {
        // An id of -1 stands for no object and produces no callbacks.
        if (objectId == -1) {
            return;
        }

        if (referenceKind.getReferenceType().isCollectionEntry()) {
            // Only MAP_KEY sets the flag. Other collection-entry kinds pass false, so only
            // references flagged false reach the consumer.
            boolean map = referenceKind.getReferenceType() == ReferenceKind.MAP_KEY;
            snapshot.getSorter().visitReferences(objectId, true, new MatchingValueVisitor(this, map, consumer));
        } else {
            snapshot.addItemsFor(objectId, new InstanceScanner(this, referenceKind, consumer));
        }
    }

    /**
     * Reports the class-level references of one ClassDump by kind. Null entries and null ids are
     * skipped, and any kind not listed reports nothing.
     */
    void collectReferences(ClassDump clazz, NamedReferenceClass queryType, ReferenceConsumer consumer) throws IOException {
        HeapClassData info = clazz.getClassInfo();

        switch (queryType.getReferenceType()) {
            case CONSTANT:
                for (ConstantReference element : (ArrayList<ConstantReference>) clazz.getConstantRefs()) {
                    if (element != null && element.getId() != null) {
                        consumer.accept(element.getId());
                    }
                }
                break;

            case CLASS_LOADER:
                ClassReference ref = clazz.getClassLoaderRef();
                if (ref != null && ref.getId() != null) {
                    consumer.accept(ref.getId());
                }
                break;

            case SUPERCLASS:
                // The superclass is reported as the object id of its ClassDump, and not at all
                // when no ClassDump exists for it.
                if (info.getSuperClass() != null) {
                    ClassDump entry2 = (ClassDump)snapshot.getClassEntries().get(info.getSuperClass());
                    if (entry2 != null) {
                        consumer.accept(entry2.getObjectId());
                    }
                }
                break;

            case INTERFACES:
                for (DefaultNode reference2 : (ArrayList<DefaultNode>) clazz.getInterfaceRefs()) {
                    if ((reference2 != null) && reference2.getId() != null) {
                        consumer.accept(reference2.getId());
                    }
                }
                break;

            case STATIC_FIELD:
                // An empty name reports every Number among the class's static values, whichever
                // field holds it.
                if (queryType.getName().equals("")) {
                    for (int i3 = 0; i3 < clazz.getReferences().size(); i3++) {
                        Object reference = clazz.getReferences().get(i3);
                        if (reference instanceof Number) {
                            consumer.accept(((Number)reference).longValue());
                        }
                    }
                } else {
                    // Static field i is read from position i of clazz.getReferences(). The search
                    // stops at the first name match, even when that value is not a Number and
                    // nothing is reported.
                    for (int i = 0; i < info.getStaticFields().size(); i++) {
                        HeapFieldDescriptor field = (HeapFieldDescriptor)info.getStaticFields().get(i);
                        if (field.getName().equals(queryType.getName())) {
                            Object fieldObject = clazz.getReferences().get(i);
                            if (fieldObject instanceof Number) {
                                consumer.accept(((Number)fieldObject).longValue());
                            }
                            break;
                        }
                    }
                }
                break;

            default:
                break;
        }

    }

}
