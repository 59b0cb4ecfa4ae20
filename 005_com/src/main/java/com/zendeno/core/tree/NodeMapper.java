/*
 * Records which source nodes went into which copies while one tree is built from another. Builders
 * call recordChild for each source and copy pair as they clone, and readers later call childrenOf
 * on a copy to get the sources merged into it. IDENTITY stores nothing, and forPath keeps only the
 * sources recorded against the one copy that ends a given location path. forParentMap keeps every
 * pair, and chain sends recordings to its last mapper while a lookup passes through every mapper
 * in turn.
 */
package com.zendeno.core.tree;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records which source nodes were copied into which result nodes.
 */
public abstract class NodeMapper {
    /**
     * Shared mapper with no state: nothing is stored, every lookup is empty and isEmpty is always
     * true, so one instance can be reused everywhere.
     */
    public static final NodeMapper IDENTITY = new NodeMapper() {
        @Override
        public void recordChild(CallTreeNode2 child, CallTreeNode2 copy) {
        }

        @Override
        public Collection<CallTreeNode2> childrenOf(CallTreeNode2 parent) {
            return Collections.emptyList();
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    };

    /**
     * Creates a mapper that keeps track of a given tree path.
     *
     * @param parentPath Descriptor of the path to track.
     * @return Mapper that maps a logical tree path into content represented by that path.
     */
    public static NodeMapper forPath(List<ObjectLocation> parentPath) {
        // The root copy is fixed by the first recorded copy that matches the whole path, and from
        // then on only children recorded against that same copy are kept.
        return new NodeMapper() {
            CallTreeNode2 root;
            List<CallTreeNode2> result = new ArrayList<>();

            @Override
            public void recordChild(CallTreeNode2 child, CallTreeNode2 copy) {
                if (root == null) {
                    // Matches path entries from last to first while climbing parents; for a path
                    // [A, B] the copy must match B and its parent must match A.
                    int pathIndex = parentPath.size() - 1;
                    CallTreeNode2 parent = copy;
                    while (pathIndex >= 0 && parent != null && parent.matchesKey(parentPath.get(pathIndex))) {
                        // Once every entry has matched, the topmost matched node must be the tree
                        // root or a direct child of it, so a match that starts deeper in the tree
                        // leaves root unset.
                        if (--pathIndex >= 0) {
                            parent = parent.getParent();
                        } else if (parent.getParent() == null || parent.getParent().getParent() == null) {
                            // found; the path has to reach the top of the tree
                            root = copy;
                        }
                    }
                }
                // This also runs for the call that set root, so the child recorded with that first
                // matching copy is kept too.
                if (copy == root) {
                    result.add(child);
                }
            }

            @Override
            public Collection<CallTreeNode2> childrenOf(CallTreeNode2 copy) {
                // A null argument is treated like the root copy, and the internal list itself is
                // returned, so later recordings show up in it.
                if (copy != root && copy != null)
                    return Collections.emptyList();
                else
                    return result;
            }

            @Override
            public boolean isEmpty() {
                return result.isEmpty();
            }
        };
    }

    /**
     * Creates a mapper that keeps track of the source nodes of each copy.
     */
    public static NodeMapper forParentMap() {
        return new NodeMapper() {
            // Each copy maps to every source recorded against it, in recording order, with
            // duplicates kept.
            Map<CallTreeNode2, List<CallTreeNode2>> result = new HashMap<>();

            @Override
            public void recordChild(CallTreeNode2 child, CallTreeNode2 copy) {
                result.computeIfAbsent(copy, k -> new ArrayList<>(1)).add(child);
            }

            @Override
            public Collection<CallTreeNode2> childrenOf(CallTreeNode2 parent) {
                Collection<CallTreeNode2> children = result.get(parent);
                // An unknown copy yields an empty list rather than null.
                return children != null ? children : Collections.emptyList();
            }

            @Override
            public boolean isEmpty() {
                return result.isEmpty();
            }
        };
    }

    /**
     * Composes mappers filled in successive stages: recordings go only to the last mapper, and a
     * lookup starts at mapper 0 and feeds each source it finds into the next mapper as a copy. At
     * least one mapper is required, since recordChild and isEmpty index the last element.
     */
    public static NodeMapper chain(NodeMapper... mappers) {
        return new NodeMapper() {
            @Override
            public void recordChild(CallTreeNode2 child, CallTreeNode2 copy) {
                mappers[mappers.length - 1].recordChild(child, copy);
            }

            @Override
            public Collection<CallTreeNode2> childrenOf(CallTreeNode2 copy) {
                // The identity set keeps a source reached through several paths only once,
                // compared by reference.
                Set<CallTreeNode2> result = Collections.newSetFromMap(new IdentityHashMap<>());
                collectChildren(result, copy, 0);
                return result;
            }

            private void collectChildren(Set<CallTreeNode2> result, CallTreeNode2 copy, int mapperIndex) {
                // With two mappers, the copy is looked up in mapper 0, each returned node is
                // looked up in mapper 1, and only mapper 1's results are collected.
                if (mapperIndex == mappers.length - 1) {
                    result.addAll(mappers[mapperIndex].childrenOf(copy));
                } else {
                    for (CallTreeNode2 parent : mappers[mapperIndex].childrenOf(copy)) {
                        collectChildren(result, parent, mapperIndex + 1);
                    }
                }
            }

            @Override
            public boolean isEmpty() {
                // Only the last mapper is checked, matching where recordChild writes.
                return mappers[mappers.length - 1].isEmpty();
            }
        };
    }

    /**
     * Records that a child has been cloned as a copy node.
     */
    public abstract void recordChild(CallTreeNode2 child, CallTreeNode2 copy);

    /**
     * Returns the sources recorded for the copy; each implementation here returns an empty
     * collection rather than null.
     */
    public abstract Collection<CallTreeNode2> childrenOf(CallTreeNode2 copy);

    /**
     * True when nothing has been kept.
     */
    public abstract boolean isEmpty();
}
