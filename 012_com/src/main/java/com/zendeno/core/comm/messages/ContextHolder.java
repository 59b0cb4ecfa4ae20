/*
 * Builds an index of class records read from a stream. Each record goes into three Long-keyed maps
 * and, unless it is filtered out, into a tree of package path nodes that ends in class nodes. The
 * constructor seeds the tree with an "<Arrays>" node before any record arrives. readFrom then
 * places each record through indexObject, which walks the dotted name through findOrAddPackageNode
 * and finishes at addClassNode. Ids seen more than once are collected so that SessionInfo.applyTo
 * can choose how to link methods.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.calltree.ClassNode;
import com.zendeno.core.comm.calltree.MethodNode;
import com.zendeno.core.comm.calltree.PackageNode;
import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.data.HeapObjectRef;
import com.zendeno.core.data.TypeTag;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ContextHolder implements Streamable, SnapshotIndex {

    /**
     * Every ClassInfo built in readFrom receives this map in its constructor, so they all share
     * it; a later record with the same id replaces the earlier one.
     */
    private Map<Long, ClassInfo> objectsById = new HashMap<Long, ClassInfo>();
    /**
     * Keyed by the value getTotalCount returns for each record, as readFrom fills it.
     */
    private Map<Long, ClassInfo> objectsByAddress = new HashMap<Long, ClassInfo>();
    /**
     * Keyed by the value getTotalTime returns for each record.
     */
    private Map<Long, ClassInfo> objectsByTag = new HashMap<Long, ClassInfo>();
    /**
     * Ids that arrived more than once during readFrom; SessionInfo.applyTo reads this set and may
     * clear it.
     */
    private Collection<Long> duplicateIds = new HashSet<Long>();

    /**
     * The "<Arrays>" node stays at index 0, because neither insert helper places a node ahead of a
     * PackageNode child.
     */
    private PathNode classTreeRoot;

    public ContextHolder() {
        buildRootTree();
    }

    public Map<Long, ClassInfo> getObjectsById() {
        return objectsById;
    }

    public PathNode getClassTreeRoot() {
        return classTreeRoot;
    }

    public Map<Long, ClassInfo> getObjectsByAddress() {
        return objectsByAddress;
    }

    public Map<Long, ClassInfo> getObjectsByTag() {
        return objectsByTag;
    }

    public Collection<Long> getDuplicateIds() {
        return duplicateIds;
    }

    /**
     * Writing is unsupported; the holder is populated by readFrom.
     */
    public void writeTo(DataWriter writer) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataReader r) throws IOException {
        // Each record is preceded by a marker byte of 1; any other byte ends the list.
        while (r.readByte() == 1) {
            ClassInfo info = new ClassInfo(objectsById);
            info.readFrom(r);
            Long id = info.getId();
            // The duplicate check has to come before put, which would otherwise hide the earlier
            // entry; the new record still replaces the old one in all three maps.
            if (objectsById.containsKey(id)) {
                duplicateIds.add(id);
            }
            objectsById.put(id, info);
            objectsByAddress.put(info.getTotalCount(), info);
            objectsByTag.put(info.getTotalTime(), info);
            indexObject(info);
        }
    }

    private void indexObject(ClassInfo info) {
        PathNode node = classTreeRoot;

        String name = info.getName();

        // Names starting with "[" are array descriptors, and one-letter names such as "I" are
        // primitive descriptors; neither goes into the tree, where array types already sit under
        // the "<Arrays>" node.
        if (name.startsWith("[") || isPrimitiveDescriptor(name)) {
            return;
        }

        LoadState kind = info.getKind();
        // Records of these two kinds stay in the maps but are left out of the tree.
        if (kind == LoadState.ANNOTATION_CLASS || kind == LoadState.CUMULATION_CLASS) {
            return;
        }

        // Example: "a.b.Foo" finds or creates path nodes "a" and then "b" below the root and files
        // "Foo" as a class node under "b"; a name with no dot becomes a class node directly under
        // the root.
        StringTokenizer st = new StringTokenizer(name, ".");
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (st.hasMoreTokens()) {
                node = findOrAddPackageNode(node, t);
            } else {
                addClassNode(info, t, node);
            }
        }
    }

    /**
     * True only for a single character that is a JVM primitive or void descriptor letter; longer
     * names return false at once.
     */
    private boolean isPrimitiveDescriptor(String name) {
        if (name.length() != 1) {
            return false;
        }
        switch (name.charAt(0)) {
            case 'B':
            case 'C':
            case 'D':
            case 'F':
            case 'I':
            case 'J':
            case 'S':
            case 'V':
            case 'Z':
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the existing child path node with this name, or inserts a new one so that
     * PackageNode children stay first, followed by path nodes in name order.
     */
    private PathNode findOrAddPackageNode(PathNode node, String name) {
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof PathNode) {
                PathNode c = (PathNode) child;
                if (c.getName().equals(name)) {
                    return c;
                }
            }
        }

        PathNode newChild = new PathNode(name);
        boolean parentHasMethods = false;
        // Inserts before the first child that is not a PackageNode and is either not a path node
        // or a path node with a greater name. Example: with children "<Arrays>", "x", "z" and then
        // a class node, adding "y" skips "<Arrays>" and "x" and lands at index 2, before "z".
        for (int i = 0; i < childCount; i++) {
            TreeNode child = node.getChildAt(i);
            if (!(child instanceof PackageNode)
                    && (!(child instanceof PathNode) || ((PathNode) child).getName().
                            compareTo(name) > 0)) {
                node.insert(newChild, i);
                // parentHasMethods is set once an insertion point is found, and that stops the
                // append below.
                parentHasMethods = true;
                break;
            }
        }
        if (!parentHasMethods) {
            node.add(newChild);
        }
        return newChild;
    }

    /**
     * Keeps class nodes in name order among the MethodNode children; the scan skips children of
     * any other type.
     */
    private void addClassNode(ClassInfo info, String name, PathNode node) {
        int childCount = node.getChildCount();

        boolean added = false;
        MethodNode newNode = new MethodNode(name, info);
        for (int i = 0; i < childCount; i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof MethodNode) {
                int cmp = ((MethodNode) child).getName().compareTo(name);
                // Same simple name in the same package: the record joins the existing node, and
                // newNode goes unused.
                if (cmp == 0) {
                    ((MethodNode) child).addMethod(info);
                    added = true;
                    break;
                } else if (cmp > 0) {
                    node.insert(newNode, i);
                    added = true;
                    break;
                }
            }
        }
        // No equal or greater name was found, so the class goes last.
        if (!added) {
            node.add(newNode);
        }
    }

    /**
     * Runs from the constructor, so the "<Arrays>" node exists before any record is indexed; its
     * nine entries keep this fixed order, not name order.
     */
    private void buildRootTree() {
        classTreeRoot = new PathNode();

        PackageNode arraysNode = new PackageNode("<Arrays>");
        arraysNode.add(createArrayNode(TypeTag.BOOLEAN_ARRAY));
        arraysNode.add(createArrayNode(TypeTag.BYTE_ARRAY));
        arraysNode.add(createArrayNode(TypeTag.CHAR_ARRAY));
        arraysNode.add(createArrayNode(TypeTag.DOUBLE_ARRAY));
        arraysNode.add(createArrayNode(TypeTag.FLOAT_ARRAY));
        arraysNode.add(createArrayNode(TypeTag.INT_ARRAY));
        arraysNode.add(createArrayNode(TypeTag.LONG_ARRAY));
        arraysNode.add(createArrayNode(TypeTag.SHORT_ARRAY));
        arraysNode.add(createArrayNode(TypeTag.OBJECT_ARRAY));
        classTreeRoot.add(arraysNode);
    }

    private ClassNode createArrayNode(TypeTag type) {
        // Each array entry wraps a heap reference of the given type; its name is resolved before
        // it is read for the node label.
        HeapObjectRef arrayItem = new HeapObjectRef(type, _Long.valueOf(0L));
        arrayItem.resolveName(null);
        return new ClassNode(arrayItem.getName(null), arrayItem);
    }
}
