/*
 * Receives class entries from the stream, indexes them several ways and builds two sorted trees
 * for display. readFrom puts each entry into the index by id and into maps by object id and by
 * address, records ids that were already indexed, and passes the entry to addObject. addObject
 * splits the entry's dotted name into package nodes ending in a leaf, with array types in the
 * array tree and other classes in the class tree. ClassInfoResponse.applyTo reads this object's
 * duplicate set and clears it.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.comm.CommObject;
import com.zendeno.core.comm.CommOutputStream;
import com.zendeno.core.comm.response.tree.ArrayNode;
import com.zendeno.core.comm.response.tree.ObjectLeafNode;
import com.zendeno.core.comm.response.tree.ObjectTreeNode;
import com.zendeno.core.data.ArrayType;
import com.zendeno.core.data.ClassEntry;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.util.collection.index.HashIndex;
import com.zendeno.core.util.collection.index.Index;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

public class ObjectGraphResponse implements CommObject, ObjectGraphView {
	private Index<ClassEntry> objectIndex = new HashIndex<ClassEntry>();
	private Map<Long, ClassEntry> objectsById = new HashMap<Long, ClassEntry>();
	private Map<Long, ClassEntry> objectsByAddress = new HashMap<Long, ClassEntry>();
	/**
	 * Ids that arrived while already present in the index. A non-empty set tells consumers that
	 * earlier entries were replaced.
	 */
	private Collection<Long> duplicateIds = new HashSet<Long>();
	private ObjectTreeNode classTree = new ObjectTreeNode();
	private ObjectTreeNode arrayTree = new ObjectTreeNode();
	private boolean arraysIncluded;

	public void setArraysIncluded(boolean b) {
		// The tree is rebuilt only when the flag switches from off to on, so repeated true calls
		// do not add the nine fixed array type nodes twice. Switching off leaves those nodes in
		// place.
		if (b && !arraysIncluded) {
			this.arrayTree.removeAllChildren();
			this.arrayTree.add(new ArrayNode(ArrayType.BOOLEAN_ARRAY));
			this.arrayTree.add(new ArrayNode(ArrayType.BYTE_ARRAY));
			this.arrayTree.add(new ArrayNode(ArrayType.CHAR_ARRAY));
			this.arrayTree.add(new ArrayNode(ArrayType.DOUBLE_ARRAY));
			this.arrayTree.add(new ArrayNode(ArrayType.FLOAT_ARRAY));
			this.arrayTree.add(new ArrayNode(ArrayType.INT_ARRAY));
			this.arrayTree.add(new ArrayNode(ArrayType.LONG_ARRAY));
			this.arrayTree.add(new ArrayNode(ArrayType.SHORT_ARRAY));
			this.arrayTree.add(new ArrayNode(ArrayType.OBJECT_ARRAY));
		}
		this.arraysIncluded = b;
	}

	public Index<ClassEntry> getObjectIndex() {
		return this.objectIndex;
	}

	public ObjectTreeNode getClassTree() {
		return this.classTree;
	}

	public ObjectTreeNode getArrayTree() {
		return this.arrayTree;
	}

	public Map<Long, ClassEntry> getObjectsById() {
		return this.objectsById;
	}

	public Map<Long, ClassEntry> getObjectsByAddress() {
		return this.objectsByAddress;
	}

	public Collection<Long> getDuplicateIds() {
		return this.duplicateIds;
	}

	@Override
	public void send(CommOutputStream out) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		while (in.readByte() == 1) {
			ClassEntry object = new ClassEntry(this.objectIndex);
			object.readFrom(in);
			Long id = object.getId();
			// This check has to run before the put below, or every id would count as a duplicate.
			// The new entry replaces the old one in all three maps, but addObject does not remove
			// the old entry from the trees.
			if (this.objectIndex.contains(id)) {
				this.duplicateIds.add(id);
			}
			this.objectIndex.put(id, object);
			this.objectsById.put(object.getObjectId(), object);
			this.objectsByAddress.put(object.getAddress(), object);
			addObject(object);
		}
	}

	private void addObject(ClassEntry object) {
		String klass = object.getName();

		if (isPrimitiveDescriptor(klass)) {
			return;
		}

		// Annotation and cumulation entries are still indexed and mapped but get no tree node.
		NodeKind kind = object.getKind();
		if (kind == NodeKind.ANNOTATION_CLASS || kind == NodeKind.CUMULATION_CLASS) {
			return;
		}

		// Array names start with "[". Their display name is split instead of the raw name.
		boolean isArray = klass.startsWith("[");
		ObjectTreeNode node;
		if (isArray) {
			// with arrays included, the array tree holds only the fixed array type nodes
			if (this.arraysIncluded) {
				return;
			}
			node = this.arrayTree;
			klass = object.getDisplayName();
		} else {
			node = this.classTree;
		}

		// For example, "java.util.Map" yields package nodes java and then util under the tree
		// root, and a leaf Map under util. A name with no dots becomes a leaf directly under the
		// root.
		StringTokenizer st = new StringTokenizer(klass, ".");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (st.hasMoreTokens()) {
				node = findOrAddPackage(node, token);
			} else {
				addClassLeaf(object, token, node, isArray);
			}
		}
	}

	// single-letter JVM descriptors of primitive types and void
	private boolean isPrimitiveDescriptor(String klass) {
		if (klass.length() != 1) {
			return false;
		}
		switch (klass.charAt(0)) {
			case 'J':
			case 'I':
			case 'S':
			case 'B':
			case 'F':
			case 'D':
			case 'C':
			case 'V':
			case 'Z':
				return true;
		}
		return false;
	}

	/**
	 * Returns the first child that is an ObjectTreeNode with the given name. Otherwise a new node
	 * is inserted before the first child that is not an ObjectTreeNode or whose name compares
	 * greater, or appended if there is none. For example, with children named a and c, adding b
	 * inserts it at index 1. The comparison is String.compareTo, which is case-sensitive, so
	 * upper-case names sort first.
	 */
	private ObjectTreeNode findOrAddPackage(ObjectTreeNode parent, String klass) {
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			TreeNode child = parent.getChildAt(i);
			if (child instanceof ObjectTreeNode) {
				ObjectTreeNode objectNode = (ObjectTreeNode) child;
				if (objectNode.getName().equals(klass)) {
					return objectNode;
				}
			}
		}
		ObjectTreeNode newNode = new ObjectTreeNode(klass);
		boolean inserted = false;
		for (int i = 0; i < childCount; i++) {
			TreeNode child = parent.getChildAt(i);
			if (!(child instanceof ObjectTreeNode) || (((ObjectTreeNode) child).getName().compareTo(klass) > 0)) {
				parent.insert(newNode, i);
				inserted = true;
				break;
			}
		}
		if (!inserted) {
			parent.add(newNode);
		}
		return newNode;
	}

	/**
	 * Leaves are matched by exact name, so an entry whose leaf name already exists is added to
	 * that leaf instead of creating a second one. Otherwise the new leaf goes before the first
	 * leaf with a greater name, or at the end. Children that are not ObjectLeafNode are skipped
	 * during the scan.
	 */
	private void addClassLeaf(ClassEntry object, String klass, ObjectTreeNode parent, boolean isArray) {
		int childCount = parent.getChildCount();
		ObjectLeafNode leafNode = isArray ? new ArrayNode(klass, object) : new ObjectLeafNode(klass, object);
		boolean inserted = false;
		for (int i = 0; i < childCount; i++) {
			TreeNode child = parent.getChildAt(i);
			if (child instanceof ObjectLeafNode) {
				ObjectLeafNode objectNode = (ObjectLeafNode) child;
				int compare = objectNode.getName().compareTo(klass);
				if (compare == 0) {
					objectNode.addEntry(object);
					inserted = true;
					break;
				} else if (compare > 0) {
					parent.insert(leafNode, i);
					inserted = true;
					break;
				}
			}
		}
		if (!inserted) {
			parent.add(leafNode);
		}
	}

}
