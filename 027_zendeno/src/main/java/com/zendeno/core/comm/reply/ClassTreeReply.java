/*
 * Reads a stream of class records from the agent, indexes each one in several maps and files it
 * into a tree of package nodes, with array types kept in a separate tree. readFrom drives the
 * flow: each record goes into loadedClasses, the two maps and the duplicate set, then addClass
 * splits its dotted name and walks or creates package nodes down to a class node. Package nodes
 * stay sorted by name ahead of class nodes, and class nodes stay sorted among themselves.
 * setIncludeArrays should be called before readFrom, since addClass reads the flag.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.reply.tree.ClassNode;
import com.zendeno.core.comm.reply.tree.ComponentNode;
import com.zendeno.core.comm.reply.tree.PackageNode;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.model.ComponentType;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.util.collections.index.DefaultHeapIndex;
import com.zendeno.core.util.collections.index.HeapIndex;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassTreeReply implements Streamable
{
	private HeapIndex<ClassData> loadedClasses = new DefaultHeapIndex<ClassData>();
	private Map<Long, ClassData> classesById = new HashMap<Long, ClassData>();
	private Map<Long, ClassData> classesByTag = new HashMap<Long, ClassData>();
	private Collection<Long> duplicateIds = new HashSet<Long>();
	private PackageNode classTree = new PackageNode();
	private PackageNode arrayTree = new PackageNode();
	private boolean includeArrays;

	/**
	 * Seeds arrayTree with one component node per primitive array type plus object arrays, but
	 * only on a change from false to true. Any earlier children are cleared first, so switching
	 * off and on again resets the array tree. Setting false leaves the tree as it is.
	 */
	public void setIncludeArrays(boolean includeArrays)
	{
		if (includeArrays && ! this.includeArrays) {
			arrayTree.removeAllChildren();
			arrayTree.add(new ComponentNode(TypeTag.BOOLEAN_ARRAY));
			arrayTree.add(new ComponentNode(TypeTag.BYTE_ARRAY));
			arrayTree.add(new ComponentNode(TypeTag.CHAR_ARRAY));
			arrayTree.add(new ComponentNode(TypeTag.DOUBLE_ARRAY));
			arrayTree.add(new ComponentNode(TypeTag.FLOAT_ARRAY));
			arrayTree.add(new ComponentNode(TypeTag.INT_ARRAY));
			arrayTree.add(new ComponentNode(TypeTag.LONG_ARRAY));
			arrayTree.add(new ComponentNode(TypeTag.SHORT_ARRAY));
			arrayTree.add(new ComponentNode(TypeTag.OBJECT_ARRAY));
		}
		this.includeArrays = includeArrays;
	}

	public HeapIndex<ClassData> getLoadedClasses()
	{
		return loadedClasses;
	}

	public PackageNode getClassTree()
	{
		return classTree;
	}

	public PackageNode getArrayTree()
	{
		return arrayTree;
	}

	public Map<Long, ClassData> getClassesById()
	{
		return classesById;
	}

	public Map<Long, ClassData> getClassesByTag()
	{
		return classesByTag;
	}

	public Collection<Long> getDuplicateIds()
	{
		return duplicateIds;
	}

	/**
	 * Writing is not supported: every call throws UnsupportedOperationException.
	 */
	public void writeTo(DataWriter writer) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * A marker byte precedes each record: 1 means a record follows, and any other value ends the
	 * list. An empty list therefore needs just one byte that is not 1.
	 */
	public void readFrom(DataReader input) throws IOException
	{
		while (input.readByte() == 1) {
			ClassData cl = new ClassData(loadedClasses);
			cl.readFrom(input);
			Long id = _Long.valueOf(cl.getClassId());
			// remember ids that were already known before this entry replaced them
			if (loadedClasses.contains(id)) {
				duplicateIds.add(id);
			}
			// A record with a repeated class id replaces the earlier entry in loadedClasses, while
			// the tree still receives both, because addClass runs for each record.
			loadedClasses.put(id, cl);
			classesById.put(cl.getLoaderId(), cl);
			classesByTag.put(cl.getSignersId(), cl);
			addClass(cl);
		}
	}

	private void addClass(ClassData cl)
	{
		String name = cl.getName();
		// Single-letter primitive descriptors and the two skipped kinds get no tree node, though
		// they stay in the maps filled above.
		if (isPrimitiveDescriptor(name)) return;
		ComponentType kind = cl.getKind();
		if (kind == ComponentType.PAYLOAD_CLASS || kind == ComponentType.CUMULATION_CLASS) return;
		boolean isArray = name.startsWith("[");
		PackageNode start;
		// Array names start with '[' and are filed under their display name. For a non-array name
		// a.b.C, the loop below yields packages a and b and a class node C.
		if (isArray) {
			if (includeArrays) return;
			start = arrayTree;
			name = cl.getArrayDisplayName();
		} else {
			start = classTree;
		}

		// every token but the last is a package level, the last one is the class itself
		StringTokenizer stok = new StringTokenizer(name, ".");
		while (stok.hasMoreTokens()) {
			String token = stok.nextToken();
			if (stok.hasMoreTokens()) {
				start = findOrAddPackage(start, token);
			} else {
				addClassNode(cl, token, start, isArray);
			}
		}
	}

	// single-letter JVM descriptors of the primitive types and void
	private boolean isPrimitiveDescriptor(String name)
	{
		if (name.length() != 1) return false;
		switch (name.charAt(0)) {
			case 'V':
			case 'Z':
			case 'B':
			case 'C':
			case 'S':
			case 'I':
			case 'J':
			case 'F':
			case 'D':
				return true;
			default:
				return false;
		}
	}

	/**
	 * Searches the children linearly for a package with exactly this name. Otherwise the new node
	 * is inserted before the first child that is either not a package or sorts after the name,
	 * which keeps packages sorted and ahead of classes. Example: children [alpha, gamma, Foo] and
	 * name beta give an insert at index 1.
	 */
	private PackageNode findOrAddPackage(PackageNode parent, String name)
	{
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			TreeNode child = parent.getChildAt(i);
			if (child instanceof PackageNode) {
				PackageNode pack = (PackageNode) child;
				if (pack.getName().equals(name)) {
					return pack;
				}
			}
		}
		// packages are kept sorted by name and in front of the class nodes
		PackageNode pack = new PackageNode(name);
		boolean added = false;
		for (int i = 0; i < count; i++) {
			TreeNode child = parent.getChildAt(i);
			if (! (child instanceof PackageNode) || ((PackageNode) child).getName().compareTo(name) > 0) {
				parent.insert(pack, i);
				added = true;
				break;
			}
		}
		if (! added) {
			parent.add(pack);
		}
		return pack;
	}

	/**
	 * Only class nodes among the children are compared. An equal name adds cl to that node, the
	 * first greater name gets the new node inserted in front of it, and if neither occurs the node
	 * is appended at the end. The new node is built up front even when it ends up unused.
	 */
	private void addClassNode(ClassData cl, String name, PackageNode parent, boolean isArray)
	{
		int count = parent.getChildCount();
		boolean firstTime = true;
		ClassNode classNode;
		if (isArray) {
			classNode = new ComponentNode(name, cl);
		} else {
			classNode = new ClassNode(name, cl);
		}
		for (int i = 0; i < count; i++) {
			TreeNode child = parent.getChildAt(i);
			if (child instanceof ClassNode) {
				int comp = ((ClassNode) child).getName().compareTo(name);
				if (comp == 0) {
					((ClassNode) child).addItem(cl);
					firstTime = false;
					break;
				} else if (comp > 0) {
					parent.insert(classNode, i);
					firstTime = false;
					break;
				}
			}
		}
		if (firstTime) {
			parent.add(classNode);
		}
	}

}
