/*
 * Decodes a stream of MethodId records and files each one by id, class id and name id, while also
 * building two sorted trees from the records' dotted names. Non-array names go under rootNode, and
 * array names (those starting with '[') go under arrayNode using getArrayName for the path. Ids
 * that arrive more than once are collected in classIds. addClass reads the arrayClassesIncluded
 * flag while readFrom runs, so it must be set before reading; changing it later does not rebuild
 * the tree. Writing is unsupported.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.PacketWriter;
import com.zendeno.core.comm.Payload;
import com.zendeno.core.comm.payload.tree.ArrayClassNode;
import com.zendeno.core.comm.payload.tree.ClassLeafNode;
import com.zendeno.core.comm.payload.tree.ClassTreeNode;
import com.zendeno.core.model.ArrayType;
import com.zendeno.core.model.MethodId;
import com.zendeno.core.shared.util.index.Index;
import com.zendeno.core.shared.util.index.IndexMap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

public class ClassTreeResponse implements Payload, HeapView {
	/**
	 * Each record read is stored here under its own id, and the same index is handed to every new
	 * MethodId.
	 */
	private Index<MethodId> classTable = new IndexMap<MethodId>();
	private Map<Long, MethodId> classesById = new HashMap<Long, MethodId>();
	private Map<Long, MethodId> classesByName = new HashMap<Long, MethodId>();
	/**
	 * Holds an id only when a later record reuses an id already present in classTable.
	 */
	private Collection<Long> classIds = new HashSet<Long>();
	private ClassTreeNode rootNode = new ClassTreeNode();
	private ClassTreeNode arrayNode = new ClassTreeNode();

	private boolean arrayClassesIncluded;

	/**
	 * Only a false-to-true change rebuilds arrayNode, replacing its children with nine fixed
	 * nodes, one per ArrayType listed. A true-to-true call leaves them alone, and switching to
	 * false keeps whatever children exist.
	 */
	public void setArrayClassesIncluded(boolean arrayClassesIncluded) {
		if (arrayClassesIncluded && !this.arrayClassesIncluded) {
			arrayNode.removeAllChildren();
			arrayNode.add(new ArrayClassNode(ArrayType.BOOLEAN_ARRAY));
			arrayNode.add(new ArrayClassNode(ArrayType.BYTE_ARRAY));
			arrayNode.add(new ArrayClassNode(ArrayType.CHAR_ARRAY));
			arrayNode.add(new ArrayClassNode(ArrayType.DOUBLE_ARRAY));
			arrayNode.add(new ArrayClassNode(ArrayType.FLOAT_ARRAY));
			arrayNode.add(new ArrayClassNode(ArrayType.INT_ARRAY));
			arrayNode.add(new ArrayClassNode(ArrayType.LONG_ARRAY));
			arrayNode.add(new ArrayClassNode(ArrayType.SHORT_ARRAY));
			arrayNode.add(new ArrayClassNode(ArrayType.OBJECT_ARRAY));
		}
		this.arrayClassesIncluded = arrayClassesIncluded;
	}

	public Index<MethodId> getIndex() {
		return classTable;
	}

	public ClassTreeNode getLiveTree() {
		return rootNode;
	}

	public ClassTreeNode getGcTree() {
		return arrayNode;
	}

	public Map<Long, MethodId> getLiveObjects() {
		return classesById;
	}

	public Map<Long, MethodId> getGcObjects() {
		return classesByName;
	}

	public Collection<Long> getClassIds() {
		return classIds;
	}

	public void writeTo(PacketWriter w) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void readFrom(PacketReader r) throws IOException {
		// The list ends at the first marker byte that is not 1. addClass runs for every record,
		// repeats included, and a repeated id replaces the earlier record in all three maps.
		while (r.readByte() == 1) {
			MethodId record = new MethodId(classTable);
			record.readFrom(r);
			Long id = record.getId();
			// contains is checked before put, so the first occurrence of an id is never added
			// here.
			if (classTable.contains(id))
				classIds.add(id);
			classTable.put(id, record);
			classesById.put(record.getClassId(), record);
			classesByName.put(record.getNameId(), record);
			addClass(record);
		}
	}

	/**
	 * Skips primitive descriptors and the two excluded kinds. Each other name is split on dots:
	 * every token except the last becomes a package node and the last becomes a leaf. For example,
	 * 'a.b.C' yields package nodes a and b under rootNode, with leaf C under b.
	 */
	private void addClass(MethodId clazz) {
		String name = clazz.getName();
		if (isPrimitive(name)) {
			return;
		}
		NodeKind kind = clazz.getKind();
		if (kind == NodeKind.ANNOTATION_CLASS || kind == NodeKind.CUMULATION_CLASS)
			return;
		ClassTreeNode parent;
		boolean arrayClass = name.startsWith("[");
		if (arrayClass) {
			// the fixed array type nodes already cover array classes
			if (arrayClassesIncluded)
				return;
			parent = arrayNode;
			name = clazz.getArrayName();
		} else {
			parent = rootNode;
		}
		// StringTokenizer skips empty tokens, so a name with no dot becomes a single leaf directly
		// under the chosen parent.
		StringTokenizer tok = new StringTokenizer(name, ".");
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			if (tok.hasMoreTokens())
				parent = findOrAddChild(parent, token);
			else {
				addLeaf(clazz, token, parent, arrayClass);
			}
		}
	}

	/**
	 * Matches only one-character descriptors for void and the eight primitives; "I" matches, while
	 * "Ia" and "[I" do not.
	 */
	private boolean isPrimitive(String name) {
		if (name.length() != 1)
			return false;
		switch (name.charAt(0)) {
		case 'V':
		case 'Z':
		case 'C':
		case 'F':
		case 'D':
		case 'B':
		case 'S':
		case 'I':
		case 'J':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns the existing ClassTreeNode child named token. Otherwise it inserts a new node before
	 * the first child that is not a ClassTreeNode or whose name sorts after token, appending if
	 * there is none. Example: with children [x, z, leaf], token y is inserted at index 1.
	 */
	private ClassTreeNode findOrAddChild(ClassTreeNode parent, String token) {
		// count is taken once, so both loops scan only the children present before the insertion.
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			TreeNode child = parent.getChildAt(i);
			if (child instanceof ClassTreeNode)
				if (((ClassTreeNode) child).getName().equals(token))
					return (ClassTreeNode) child;
		}
		ClassTreeNode node = new ClassTreeNode(token);
		boolean added = false;
		// package nodes are kept sorted and placed before the class leaves
		for (int i = 0; i < count; i++) {
			TreeNode child = parent.getChildAt(i);
			if (!(child instanceof ClassTreeNode)
					|| ((ClassTreeNode) child).getName().compareTo(token) > 0) {
				parent.insert(node, i);
				added = true;
				break;
			}
		}
		if (!added)
			parent.add(node);
		return node;
	}

	/**
	 * Scans only ClassLeafNode children. An equal name merges the record into that leaf through
	 * addMethod, and no node is added. The first larger name gets the new leaf inserted before it,
	 * and if none is larger the leaf is appended. Example: leaves [A, C] with token B puts B at
	 * C's index.
	 */
	private void addLeaf(MethodId clazz, String token, ClassTreeNode parent, boolean arrayClass) {
		int count = parent.getChildCount();
		ClassLeafNode leafNode;
		if (arrayClass)
			leafNode = new ArrayClassNode(token, clazz);
		else
			leafNode = new ClassLeafNode(token, clazz);
		boolean added = false;
		for (int i = 0; i < count; i++) {
			TreeNode child = parent.getChildAt(i);
			if (!(child instanceof ClassLeafNode))
				continue;
			String name = ((ClassLeafNode) child).getName();
			int r = name.compareTo(token);
			if (r == 0) {
				((ClassLeafNode) child).addMethod(clazz);
				added = true;
				break;
			}
			if (r > 0) {
				parent.insert(leafNode, i);
				added = true;
				break;
			}
		}
		if (!added)
			parent.add(leafNode);
	}
}
