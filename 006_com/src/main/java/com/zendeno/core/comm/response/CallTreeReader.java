/*
 * Reads a stream of class records into a class index and builds two name-sorted trees from them:
 * one of packages down to classes, and one of array types. read consumes records while a leading
 * flag byte is 1. It stores each record in the index and in two maps, one keyed by the record's
 * class-loader id and one by its signers id, and notes in matched any id that arrives more than
 * once. addNode splits each dotted name into package nodes and a leaf. The array flag is consulted
 * per record during read, so it affects only records read after it is set.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.response.tree.ClassNode;
import com.zendeno.core.comm.response.tree.ComponentNode;
import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ComponentType;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.lookup.ClassMap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

public class CallTreeReader implements Message, TreeSource {
    /**
     * Class records by class id; the same lookup is passed into each HeapClassData created in
     * read.
     */
    private ClassLookup index = new ClassMap();
    /**
     * Keyed by class-loader id; a later record with the same key replaces the earlier one.
     */
    private Map byIdentity = new HashMap();
    /**
     * Keyed by signers id; a later record with the same key replaces the earlier one.
     */
    private Map byAddress = new HashMap();
    /**
     * Class ids that arrived when the index already held a record for them; as a HashSet it holds
     * each id once.
     */
    private Collection matched = new HashSet();
    private PackageNode root = new PackageNode();
    private PackageNode arrayRoot = new PackageNode();
    private boolean includeArrays;

    public void setIncludeArrays(boolean includeArrays) {
        // The array root is reset only on a change from off to on, to one fixed node per primitive
        // array type plus one for object arrays; setting it on again leaves the tree alone.
        if (includeArrays && !this.includeArrays) {
            arrayRoot.removeAllChildren();
            arrayRoot.add(new ComponentNode(HeapItemType.BOOLEAN_ARRAY));
            arrayRoot.add(new ComponentNode(HeapItemType.BYTE_ARRAY));
            arrayRoot.add(new ComponentNode(HeapItemType.CHAR_ARRAY));
            arrayRoot.add(new ComponentNode(HeapItemType.DOUBLE_ARRAY));
            arrayRoot.add(new ComponentNode(HeapItemType.FLOAT_ARRAY));
            arrayRoot.add(new ComponentNode(HeapItemType.INT_ARRAY));
            arrayRoot.add(new ComponentNode(HeapItemType.LONG_ARRAY));
            arrayRoot.add(new ComponentNode(HeapItemType.SHORT_ARRAY));
            arrayRoot.add(new ComponentNode(HeapItemType.OBJECT_ARRAY));
        }
        this.includeArrays = includeArrays;
    }

    @Override
    public ClassLookup getIndex() {
        return index;
    }

    @Override
    public PackageNode getRoot() {
        return root;
    }

    @Override
    public PackageNode getArrayRoot() {
        return arrayRoot;
    }

    @Override
    public Map getByIdentity() {
        return byIdentity;
    }

    @Override
    public Map getByAddress() {
        return byAddress;
    }

    public Collection getMatched() {
        return matched;
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        // Each record is preceded by a marker byte; any value other than 1 ends the list, so a
        // stream that starts with another value adds nothing.
        while (in.readByte() == 1) {
            HeapClassData data = new HeapClassData(index);
            data.read(in, version);
            Long classId = data.getClassId();
            // The check runs before put, so a repeated class id lands in matched and its new
            // record then replaces the old one in the index.
            if (index.containsKey(classId.longValue())) {
                matched.add(classId);
            }
            index.put(classId.longValue(), data);
            byIdentity.put(data.getClassLoaderId(), data);
            byAddress.put(data.getSignersId(), data);
            addNode(data);
        }
    }

    private void addNode(HeapClassData data) {
        String name = data.getClassName();
        // Single-letter primitive and void descriptors such as "I" or "V" get no tree node, though
        // they stay in the index and both maps.
        if (isPrimitiveDescriptor(name)) {
            return;
        }
        ComponentType type = data.getKind();
        if (type == ComponentType.PAYLOAD_CLASS || type == ComponentType.CUMULATION_CLASS) {
            return;
        }

        PackageNode parent;
        // Names starting with '[' are array descriptors; these go under arrayRoot, using the name
        // from getArrayTypeName instead of the raw descriptor.
        boolean array = name.startsWith("[");
        if (array) {
            if (includeArrays) {
                return;
            }
            parent = arrayRoot;
            name = data.getArrayTypeName();
        } else {
            parent = root;
        }

        // Every token but the last is a package level, and the last becomes the leaf. For
        // "java.util.Map", java and util are found or made under the parent, then a leaf Map is
        // added under util. A name with no dot adds the leaf directly under the parent.
        StringTokenizer st = new StringTokenizer(name, ".");
        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            if (st.hasMoreTokens()) {
                parent = findOrAddChild(parent, part);
            } else {
                addLeaf(data, part, parent, array);
            }
        }
    }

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
     * Returns the existing package child with this name, or inserts a new one. New package nodes
     * go before the first child that is not a package or whose name sorts after theirs, else at
     * the end, so packages stay in name order ahead of class leaves. With children [a, c, Foo],
     * adding b puts it at index 1.
     */
    private PackageNode findOrAddChild(PackageNode parent, String name) {
        int size = parent.getChildCount();
        for (int i = 0; i < size; i++) {
            TreeNode child = parent.getChildAt(i);
            if (child instanceof PackageNode) {
                PackageNode node = (PackageNode) child;
                if (node.getName().equals(name)) {
                    return node;
                }
            }
        }

        PackageNode result = new PackageNode(name);
        boolean inserted = false;
        for (int i = 0; i < size; i++) {
            TreeNode child = parent.getChildAt(i);
            if (!(child instanceof PackageNode)
                    || ((PackageNode) child).getName().compareTo(name) > 0) {
                parent.insert(result, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            parent.add(result);
        }
        return result;
    }

    /**
     * Adds a class leaf under parent, in name order among the class children; package children are
     * passed over while searching. When the name equals an existing class child, no node is added;
     * the record is attached to that child with addEntry instead. With children [a (package), Bar,
     * Zed], Baz goes in at index 2.
     */
    private void addLeaf(HeapClassData data, String name, PackageNode parent, boolean array) {
        int size = parent.getChildCount();
        ClassNode node;
        if (array) {
            node = new ComponentNode(name, data);
        } else {
            node = new ClassNode(name, data);
        }
        boolean inserted = false;
        for (int i = 0; i < size; i++) {
            TreeNode child = parent.getChildAt(i);
            if (child instanceof ClassNode) {
                int cmp = ((ClassNode) child).getName().compareTo(name);
                if (cmp == 0) {
                    ((ClassNode) child).addEntry(data);
                    inserted = true;
                    break;
                } else if (cmp > 0) {
                    parent.insert(node, i);
                    inserted = true;
                    break;
                }
            }
        }
        if (!inserted) {
            parent.add(node);
        }
    }
}
