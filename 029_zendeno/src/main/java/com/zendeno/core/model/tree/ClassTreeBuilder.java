/*
 * Builds two package trees from a stream of class records: array classes go into lambdaTree under
 * their Java array name, and all other records go into classTree. Each record is filtered, its
 * name is split on dots into package nodes, and the last part becomes a leaf. A leaf that already
 * exists collects the record as another sample. Packages are inserted in name order when created,
 * and both trees are sorted once after all records are added.
 */
package com.zendeno.core.model.tree;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameType;

import java.util.StringTokenizer;
import java.util.stream.Stream;

import javax.swing.tree.TreeNode;

public class ClassTreeBuilder {

	private static final String LAMBDA_FORM_PREFIX = "java.lang.invoke.LambdaForm$";

	private final PackageNode classTree;
	private final PackageNode lambdaTree;

	public ClassTreeBuilder(Stream<ClassRecord> records) {
		classTree = new PackageNode();
		lambdaTree = new PackageNode();

		// forEach consumes the stream, so the caller cannot reuse it.
		records.forEach(this::addRecord);

		// This sort also orders leaves, which addLeaf appends unsorted.
		lambdaTree.sortRecursively();
		classTree.sortRecursively();
	}

	private void addRecord(ClassRecord record) {
		if (record.isNativeLibrary())
			return;

		String qualifiedClassName = record.getClassName();
		// Skips single-letter primitive descriptors and any name containing $$Lambda.
		if (isPrimitiveDescriptor(qualifiedClassName) || qualifiedClassName.contains("$$Lambda")) {
			return;
		}

		if (qualifiedClassName.startsWith(LAMBDA_FORM_PREFIX)) {
			// Under the LambdaForm$ prefix, names that continue with BMH, DMH or MH are dropped,
			// so LambdaForm$DMH... is skipped while other LambdaForm$ classes are kept.
			if (qualifiedClassName.startsWith("BMH", LAMBDA_FORM_PREFIX.length())
					|| qualifiedClassName.startsWith("DMH", LAMBDA_FORM_PREFIX.length())
					|| qualifiedClassName.startsWith("MH", LAMBDA_FORM_PREFIX.length())) {
				return;
			}
		}

		// filter out all records of certain types
		FrameType frameType = record.getCumulationMode();
		if (FrameType.isSpecial(frameType) || frameType == FrameType.CUMULATION_CLASS
				|| frameType == FrameType.UNRECORDED || frameType == FrameType.FILTERED_STACK
				|| frameType == FrameType.TRACKING_SUSPENDED) {
			return;
		}

		// True exactly for array classes, which go into lambdaTree.
		boolean lambdaMode = record.isArrayClass();

		PackageNode root;
		if (lambdaMode) {
			root = lambdaTree;
			qualifiedClassName = record.getArrayJavaName();
		} else {
			root = classTree;
		}

		// For java.util.Map, java and util become package nodes and Map becomes the leaf; a name
		// without dots yields a leaf directly under the root.
		StringTokenizer st = new StringTokenizer(qualifiedClassName, ".");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (st.hasMoreTokens()) {
				root = getOrCreatePackage(root, token);
			} else {
				addLeaf(record, token, root, lambdaMode);
			}
		}
	}

	private boolean isPrimitiveDescriptor(String className) {
		// Only one-character names can match.
		if (className.length() != 1) {
			return false;
		}

		return switch (className.charAt(0)) {
			case 'Z', 'B', 'C', 'S', 'I', 'J', 'F', 'D', 'V' -> true;
			default -> false;
		};
	}

	private PackageNode getOrCreatePackage(PackageNode root, String nodeName) {
		// First a linear search for an existing child package with this name. Otherwise the new
		// package goes before the first child that is a leaf or a package sorting after it, so
		// packages stay ahead of leaves and in order. With children [a, c, Leaf], b is inserted at
		// index 1.
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			TreeNode child = root.getChildAt(i);
			if (child instanceof PackageNode) {
				PackageNode childPackage = (PackageNode) child;
				if (childPackage.getName().equals(nodeName))
					return childPackage;
			}
		}

		PackageNode newPackage = new PackageNode(nodeName);
		boolean inserted = false;
		for (int i = 0; i < childCount; i++) {
			TreeNode child = root.getChildAt(i);
			if (!(child instanceof PackageNode) || ((PackageNode) child).getName().compareTo(nodeName) > 0) {
				root.insert(newPackage, i);
				inserted = true;
				break;
			}
		}

		// Appended when there are no children or every child is a package that sorts before it.
		if (!inserted) {
			root.add(newPackage);
		}

		return newPackage;
	}

	private void addLeaf(ClassRecord record, String token, PackageNode root, boolean lambdaMode) {
		// Looked up through PackageNode's name map; a second record with the same final name in
		// the same package becomes an extra sample.
		MemberLeafNode existing = root.getLeaf(token);
		if (existing != null) {
			existing.addSample(record);
		} else {
			MemberLeafNode child;
			if (lambdaMode) {
				child = new ClassLeafNode(token, record);
			} else {
				child = new MemberLeafNode(token, record);
			}
			// add goes through PackageNode.insert, which records the leaf in the name map that
			// getLeaf reads.
			root.add(child);
		}
	}

	public PackageNode getClassTree() {
		return classTree;
	}

	public PackageNode getLambdaTree() {
		return lambdaTree;
	}
}
