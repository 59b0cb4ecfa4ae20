/*
 * Static helpers that snapshot and reapply the expansion and selection state of a JTree. Paths are
 * captured from the live tree. When they are reapplied, each saved path goes through a
 * TreePathResolver that maps it onto the tree's current model, and paths it can't map are skipped.
 * A null tree, or a tree with nothing expanded, yields one shared unmodifiable empty list.
 */
package com.welneria.framework.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JTreeUtils {
	/**
	 * Height of a one-space JLabel in the default font, measured once when the class loads.
	 */
	public final static int labelHeight = new JLabel(" ").getPreferredSize().height;

	/**
	 * Every early return hands out this same list, so callers must not add to a returned list.
	 */
	private static List emptyList = Collections.unmodifiableList(new ArrayList());

	private JTreeUtils() {
	}

	public static List getExpandedPaths(JTree tree) {
		return getExpandedPaths(tree, null);
	}

	// Find the expanded paths in a JTree, optionally prefixed with
	// prefixPath.
	public static List getExpandedPaths(JTree tree, TreePath prefixPath) {
		if (tree == null) {
			return emptyList;
		}

		List result = new LinkedList();

		TreePath root = new TreePath(tree.getModel().getRoot());
		// JTree returns null here when the root itself isn't expanded, so a collapsed root gives
		// the empty list.
		Enumeration paths = tree.getExpandedDescendants(root);
		if (paths == null) {
			return emptyList;
		}

		while (paths.hasMoreElements()) {
			TreePath path = (TreePath) paths.nextElement();
			if (prefixPath != null) {
				// The tree's root is dropped and the whole prefix takes its place: prefix [A, B]
				// and path [R, X, Y] give the 4-element path [A, B, X, Y].
				int prefixLength = prefixPath.getPathCount();
				int pathLength = path.getPathCount();
				Object[] newPath = new Object[prefixLength + pathLength - 1];
				System.arraycopy(prefixPath.getPath(), 0, newPath, 0,
						prefixLength);
				System.arraycopy(path.getPath(), 1, newPath, prefixLength,
						pathLength - 1);
				path = new TreePath(newPath);
			}
			result.add(path);
		}

		return result;
	}

	// Find the collapsed paths of the children in a JTree.
	public static List getCollapsedChildPaths(JTree tree) {
		if (tree == null) {
			return emptyList;
		}

		List result = new LinkedList();

		TreePath root = new TreePath(tree.getModel().getRoot());
		Enumeration paths = tree.getExpandedDescendants(root);
		if (paths == null) {
			return emptyList;
		}

		while (paths.hasMoreElements()) {
			TreePath parent = (TreePath) paths.nextElement();

			TreeNode parentNode = (TreeNode) parent.getLastPathComponent();

			// Every child of each expanded node must be a DefaultMutableTreeNode, or this cast
			// throws.
			Enumeration childNodes = parentNode.children();
			while (childNodes.hasMoreElements()) {
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) childNodes
						.nextElement();
				TreePath childPath = new TreePath(childNode.getPath());
				// Leaf children are skipped; only children that have children of their own and are
				// currently collapsed are collected.
				if (childNode.getChildCount() > 0 && tree.isCollapsed(childPath)) {
					result.add(childPath);
				}
			}
		}

		return result;
	}

	public static void expandPaths(JTree tree, List paths,
			TreePathResolver resolver) {
		if (paths == null) {
			return;
		}

		for (Iterator iter = paths.iterator(); iter.hasNext();) {
			TreePath path = (TreePath) iter.next();
			// The resolver must be non-null whenever paths is non-null.
			path = resolver.resolve(path, tree.getModel());
			if (path != null) {
				tree.expandPath(path);
			}
		}
	}

	public static void expandPaths(JTree tree, TreePath[] paths,
			TreePathResolver resolver) {
		if (paths == null) {
			return;
		}

		for (int i = 0; i < paths.length; i++) {
			selectPath(tree, paths[i], resolver);
		}
	}

	public static TreePath selectPath(JTree tree, TreePath path,
			TreePathResolver resolver) {
		if (path == null) {
			return null;
		}

		path = resolver.resolve(path, tree.getModel());
		if (path != null) {
			// Adds to the tree's existing selection rather than replacing it.
			tree.addSelectionPath(path);
		}
		return path;
	}

	public static void resolvePaths(JTree tree, List paths,
			TreePathResolver resolver, TreePathConsumer consumer) {
		if (paths == null) {
			return;
		}

		for (Iterator iter = paths.iterator(); iter.hasNext();) {
			TreePath path = (TreePath) iter.next();
			path = resolver.resolve(path, tree.getModel());
			if (path != null) {
				consumer.accept(path);
			}
		}
	}
}
