/*
 * Base for class sources. It filters the entries of listClasses through an acceptor and helps
 * subclasses build a sorted class tree in a DefaultTreeModel. Listener registration is accepted
 * but does nothing at this level.
 */
package com.selmevel.ui.chooser;

import com.welneria.framework.classbrowser.TreeDirectoryNode;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public abstract class AbstractClassSource implements ClassSource {
	public static final String CLASS_SUFFIX = ".class";

	public AbstractClassSource() {
		super();
	}

	public ClassEntry[] findClasses(ClassAcceptor acceptor) {
		List<ClassEntry> classes = new LinkedList<ClassEntry>();
		Iterator<ClassEntry> iterator = listClasses();
		while (true) {
			// An IOException from the acceptor ends the scan, and the entries accepted so far are
			// still returned.
			try {
				if (!iterator.hasNext()) break;
				ClassEntry entry = iterator.next();
				if (acceptor.accept(entry))
					classes.add(entry);
			} catch (IOException e) {
				break;
			}
		}
		return classes.toArray(new ClassEntry[classes.size()]);
	}

	public void addListener(ClassSourceListener listener) {
	}

	public void removeListener(ClassSourceListener listener) {
	}
		
	// Inserts the node sorted by name, directories before classes; returns an existing node of the same name
	protected TreeDirectoryNode addNode(String name, TreeDirectoryNode parent, boolean isDir, DefaultTreeModel model, boolean absolute) {
		int childCount = parent.getChildCount();
		TreeDirectoryNode result = new TreeDirectoryNode(name, isDir);

		for (int index = 0; index < childCount; index++) {
			TreeDirectoryNode current = (TreeDirectoryNode)parent.getChildAt(index);
			String currentName = current.toString();

			// Nodes with children count as directories here: a class skips past them, and a
			// directory goes before the first childless node. For example, with children util, A
			// and B, the class Ab is inserted at index 2.
			if (current.getChildCount() > 0 && !isDir) continue;
			
			if (current.getChildCount() == 0 && isDir) {
				insertNode(result, parent, index, model, absolute);
				return result;
			}
			
			if (name.equals(currentName)) {
				return current;
			}
			
			if (name.compareTo(currentName) < 0) {
				insertNode(result, parent, index, model, absolute);
				return result;
			}
		}
		insertNode(result, parent, childCount, model, absolute);
		return result;
	}

	/**
	 * Drops the last six characters without checking, so the name must end in .class: Foo.class
	 * becomes Foo.
	 */
	protected String stripSuffix(String name) {
		return name.substring(0, name.length() - CLASS_SUFFIX.length());
	}

	private void insertNode(TreeDirectoryNode node, TreeDirectoryNode parent, int index, DefaultTreeModel model, boolean absolute) {
		parent.insert(node, index);
		// With absolute false the model is told of the insertion so a showing tree updates; with
		// absolute true the node is added silently.
		if (!absolute)
			model.nodesWereInserted(parent, new int[] { index });
	}

}
