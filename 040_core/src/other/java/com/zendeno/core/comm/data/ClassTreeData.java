/*
 * Decodes a stream of ClassInfo records and indexes each one several ways: in an id-keyed lookup,
 * in maps keyed by loader id and by domain id, and in two name-sorted Swing package trees. The
 * first tree holds ordinary classes; the system tree holds primitive leaves and array classes.
 * read pushes every record through indexClass, which splits the dotted name, descends or creates
 * package nodes with findOrAddNode and places the class with addLeaf. The treeEnabled flag at read
 * time decides whether array classes are indexed at all, so setTreeEnabled has to be called before
 * read.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.data.tree.ClassLeafNode;
import com.zendeno.core.comm.data.tree.ClassNode;
import com.zendeno.core.comm.reply.tree.PackageNode;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;
import com.zendeno.agent.util.CommandReader;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassTreeData implements CommandArgs, ProfileDataSource {
    /**
     * Keyed by class id; a repeated id replaces the earlier ClassInfo here, and the id is recorded
     * in repeatedIds.
     */
    private ClassLookup<ClassInfo> objectCache;
    private Map<java.lang.Long, ClassInfo> classesById;
    private Map<java.lang.Long, ClassInfo> classesByObjectId;
    private Collection<java.lang.Long> repeatedIds;
    private PackageNode classTree, systemClassTree;
    private boolean treeEnabled;

    public ClassTreeData() {
        objectCache = new ClassMap<>();
        classesById = new HashMap<Long, ClassInfo>();
        classesByObjectId = new HashMap<Long, ClassInfo>();
        repeatedIds = new HashSet<Long>();

        classTree = new PackageNode();
        systemClassTree = new PackageNode();
    }

    public void setTreeEnabled(boolean enabled) {
        // Only a false-to-true change clears the system tree and adds the nine primitive leaves;
        // enabling twice changes nothing, and disabling keeps whatever leaves exist.
        if (enabled && !treeEnabled) {
            systemClassTree.removeAllChildren();
            systemClassTree.add(new ClassLeafNode(FieldType.BOOLEAN));
            systemClassTree.add(new ClassLeafNode(FieldType.BYTE));
            systemClassTree.add(new ClassLeafNode(FieldType.CHAR));
            systemClassTree.add(new ClassLeafNode(FieldType.DOUBLE));
            systemClassTree.add(new ClassLeafNode(FieldType.FLOAT));
            systemClassTree.add(new ClassLeafNode(FieldType.INT));
            systemClassTree.add(new ClassLeafNode(FieldType.LONG));
            systemClassTree.add(new ClassLeafNode(FieldType.SHORT));
            systemClassTree.add(new ClassLeafNode(FieldType.OBJECT));
        }
        treeEnabled = enabled;
    }

    public ClassLookup<ClassInfo> getObjectCache() {
        return objectCache;
    }

    public PackageNode getClassTree() {
        return classTree;
    }

    public PackageNode getSystemClassTree() {
        return systemClassTree;
    }

    public Map<Long, ClassInfo> getClassesById() {
        return classesById;
    }

    public Map<Long, ClassInfo> getClassesByObjectId() {
        return classesByObjectId;
    }

    public Collection<Long> getRepeatedIds() {
        return repeatedIds;
    }

    public void write(CommandWriter f) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void read(CommandReader f) throws IOException {
        // Each record is preceded by a byte, and any value other than 1 ends the stream.
        while (f.readByte() == 1) {
            ClassInfo i = new ClassInfo(objectCache);
            i.read(f);
            Long id = _Long.valueOf(i.getId());
            // Checked before the put so a duplicate is detectable; the earlier record has already
            // been indexed into the trees and stays there.
            if (objectCache.containsKey(id)) {
                repeatedIds.add(id);
            }
            objectCache.put(id, i);

            // Later records with the same loader id or domain id overwrite earlier ones in these
            // maps.
            classesById.put(i.getLoaderId(), i);
            classesByObjectId.put(i.getDomainId(), i);

            indexClass(i);
        }
    }

    private void indexClass(ClassInfo i) {
        String n = i.getName();
        // Single-letter JVM primitive descriptors such as "I" or "Z" are never placed in a tree.
        if (isPrimitiveDescriptor(n)) return;
        ComponentType componentType = i.getKind();
        if (componentType == ComponentType.PAYLOAD_CLASS || componentType == ComponentType.CUMULATION_CLASS) return;
        boolean isArray = n.startsWith("[");
        PackageNode root;
        if (isArray) {
            // Array classes are skipped entirely while the tree is enabled; otherwise they go
            // under the system tree, keyed by their display name.
            if (treeEnabled) return;
            root = systemClassTree;
            n = i.getArrayDisplayName();
        } else {
            root = classTree;
        }
        // Example: "java.util.List" yields the tokens java, util and List; the first two find or
        // create package nodes, and List becomes a leaf under util. A name with no dots lands
        // directly under the root.
        StringTokenizer st = new StringTokenizer(n, ".");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (st.hasMoreTokens()) {
                root = findOrAddNode(root, s);
            } else {
                addLeaf(i, s, root, isArray);
            }
        }
    }

    private boolean isPrimitiveDescriptor(String n) {
        if (n.length() != 1) return false;
        switch (n.charAt(0)) {
            case 'B' :
            case 'C' :
            case 'D' :
            case 'F' :
            case 'I' :
            case 'J' :
            case 'S' :
            case 'V' :
            case 'Z' :
                return true;
            default :
                return false;
        }

    }

    private PackageNode findOrAddNode(PackageNode node, String name) {
        int childCount = node.getChildCount();
        // The first pass returns an existing package child with exactly this name, so each package
        // appears once per parent.
        for (int i = 0; i < childCount; i++) {
            TreeNode n = node.getChildAt(i);
            if (n instanceof PackageNode) {
                PackageNode p = (PackageNode) n;
                if (p.getName().equals(name)) {
                    return p;
                }
            }
        }
        PackageNode result = new PackageNode(name);
        boolean inserted = false;
        // The new package goes before the first non-package child or the first package with a
        // greater name, keeping packages sorted ahead of classes; e.g. children [a, c, Foo] with b
        // inserted give [a, b, c, Foo], and d gives [a, c, d, Foo].
        for (int i = 0; i < childCount; i++) {
            TreeNode n = node.getChildAt(i);
            if (!(n instanceof PackageNode) || ((PackageNode) n).getName().compareTo(name) > 0) {
                node.insert(result, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            node.add(result);
        }
        return result;
    }

    private void addLeaf(ClassInfo info, String n, PackageNode node, boolean isArray) {
        int childCount = node.getChildCount();
        ClassNode leaf = isArray ? new ClassLeafNode(n, info) : new ClassNode(n, info);
        boolean inserted = false;
        // Only ClassNode children are compared: an equal name merges the info into the existing
        // node and discards the new leaf, and the first greater name takes its index. If neither
        // occurs, the leaf is appended at the end.
        for (int i = 0; i < childCount; i++) {
            TreeNode tn = node.getChildAt(i);
            if (tn instanceof ClassNode) {
                int cmp = ((ClassNode) tn).getName().compareTo(n);
                if (cmp == 0) {
                    ((ClassNode) tn).addInfo(info);
                    inserted = true;
                    break;
                } else if (cmp > 0) {
                    node.insert(leaf, i);
                    inserted = true;
                    break;
                }
            }
        }
        if (!inserted) {
            node.add(leaf);
        }
    }
}
