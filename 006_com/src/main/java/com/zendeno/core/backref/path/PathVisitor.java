/*
 * Object visitor that PathSearch.bfs uses to expand one node. Each id it is handed is either
 * flagged as the target or, if new and allowed, marked visited and queued as a child of the
 * current node. It shares the visited set, the queue and the one-element found flag with bfs. With
 * skipClasses, a class found in the lookup has only its object-typed static references visited
 * here, and accept returns false for it.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.collections.api.sets.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.PriorityQueue;

final class PathVisitor extends ObjectVisitor {
    final boolean skipClasses;
    final ClassLookup objectMap;
    final boolean includeWeak;
    final int targetNode;
    final boolean[] foundFlag;
    final LongSet visited;
    final PathNode parent;
    final PriorityQueue queue;

    PathVisitor(boolean skipClasses, ClassLookup classMap,
                boolean includeWeak, int targetNode,
                boolean[] found, LongSet visited,
                PathNode parent, PriorityQueue queue) {
        this.skipClasses = skipClasses;
        this.objectMap = classMap;
        this.includeWeak = includeWeak;
        this.targetNode = targetNode;
        this.foundFlag = found;
        this.visited = visited;
        this.parent = parent;
        this.queue = queue;
    }

    @Override
    public boolean accept(ObjectRecord record) throws IOException {
        if (skipClasses &&
                record.getKind() == HeapItemType.CONCRETE_CLASS) {
            ClassDump classDump = (ClassDump) objectMap.get(record.getIndex());
            if (classDump != null) {
                ArrayList references = classDump.getReferences();
                ArrayList staticFields = record.getClassInfo().getStaticFields();
                if (staticFields == null) {
                    for (int i = 0; i < references.size(); i++) {
                        if (visit((int) ((Long) references.get(i)).longValue())) {
                            break;
                        }
                    }
                } else {
                    // Static fields and references are matched by index, and primitive statics are
                    // skipped.
                    for (int i = 0; i < staticFields.size(); i++) {
                        if (((HeapFieldDescriptor) staticFields.get(i)).isObjectType()) {
                            if (visit((int) ((Long) references.get(i)).longValue())) {
                                break;
                            }
                        }
                    }
                }

                return false;
            }
        }

        return true;
    }

    @Override
    public boolean visit(int nodeId, int index, boolean weak)
            throws IOException {
        if (!includeWeak && weak) {
            return true;
        } else {
            if (visit(nodeId)) return false;
            return true;
        }
    }


    /**
     * -1 is an empty reference and is ignored. The target is flagged but neither queued nor marked
     * visited, and under skipClasses classes are never queued. Returns true only for the target,
     * which ends the static-reference loops in accept.
     */
    private boolean visit(int nodeId) {

        if (nodeId == -1)
            return false;
        if (nodeId == targetNode) {
            foundFlag[0] = true;
            return true;
        } else {
            if (skipClasses) {
                if (objectMap.get(nodeId) != null) {

                    return false;
                }
            }
            if (visited.contains(nodeId)) {

                return false;
            }
        }
        visited.add(nodeId);
        PathNode node = new PathNode(nodeId, parent);
        queue.add(node);
        return false;
    }

}
