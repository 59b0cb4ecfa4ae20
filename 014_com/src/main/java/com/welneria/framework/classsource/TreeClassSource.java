/*
 * Presents a prebuilt tree of FileProvider nodes as a class source. findEntry walks the tree by
 * the segments of a dotted class name, iterator flattens every .class leaf into ClassEntry
 * objects, and fillTree mirrors directories and classes into a Swing tree model. setRoot must be
 * called before any lookup, and baseDir is only used to resolve relative files while iterating.
 */
package com.welneria.framework.classsource;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class TreeClassSource extends ClassSource {
	private DefaultMutableTreeNode root;
	private File baseDir;

	/**
	 * Collects the name components from outermost to innermost, so "com/x/Foo.class" gives [com,
	 * x, Foo.class].
	 */
	public static List<String> splitPath(File path) {
		LinkedList<String> out = new LinkedList<String>();
		for (File f = path; f != null; f = f.getParentFile())
			out.addFirst(f.getName());
		return out;
	}

	/**
	 * Children are matched by their toString text, and the first hit is returned, or null when
	 * none matches.
	 */
	public static DefaultMutableTreeNode findChild(
			DefaultMutableTreeNode node, String name) {
		int childCount = node.getChildCount();
		for (int i = 0; i < childCount; i++) {
			DefaultMutableTreeNode child =
					(DefaultMutableTreeNode)node.getChildAt(i);
			if (child.toString().equals(name))
				return child;
		}
		return null;
	}

	public void setRoot(DefaultMutableTreeNode root) {
		this.root = root;
	}

	public void setBaseDir(File dir) {
		baseDir = dir;
	}

	@Override
	public ClassEntry findEntry(String name) {
		// "com.x.Foo" becomes the segments [com, x, Foo.class], which are matched one level at a
		// time starting below root.
		Iterator<String> it = splitPath(new File(
				name.replace('.', '/') +
				".class")).iterator();
		DefaultMutableTreeNode cur = root;
		while (it.hasNext()) {
			cur = findChild(cur, it.next());
			if (cur == null)
				return null;
		}
		// Every tree node is expected to implement FileProvider; a missing, nonexistent or
		// unreadable file makes the lookup return null.
		File target = ((FileProvider)cur).getFile();
		if (target == null || !target.exists() || !target.canRead())
			return null;
		return new ClassEntry(this, target.getPath(), name);
	}

	@Override
	public Iterator<ClassEntry> iterator() {
		List<ClassEntry> out = new LinkedList<ClassEntry>();
		collectClasses(root, out, "");
		return out.iterator();
	}

	@Override
	public ClassFile readClassFile(String path)
			throws IOException, InvalidByteCodeException {
		return ClassFileReader.readFromFile(new File(path));
	}

	@Override
	public void fillTree(
			DefaultTreeModel model,
			boolean quiet,
			CancelCheck cancel) {
		ClassTreeNode modelRoot = (ClassTreeNode)model.getRoot();
		syncChildren(root, modelRoot, model, quiet, cancel);
	}

	private void syncChildren(
			DefaultMutableTreeNode src,
			ClassTreeNode dst,
			DefaultTreeModel model,
			boolean quiet,
			CancelCheck cancel) {
		int nChildren = src.getChildCount();
		for (int i = 0; i < nChildren; i++) {
			// Cancellation is checked before each child, so a cancelled run leaves the model only
			// partly synced.
			if (cancel != null && cancel.isCancelled())
				return;
			DefaultMutableTreeNode child =
					(DefaultMutableTreeNode)src.getChildAt(i);
			File file = ((FileProvider)child).getFile();
			// Directories recurse; other files become leaf nodes only when their name ends in
			// .class in any letter case, and they are labelled with toClassName rather than the
			// file name.
			if (file.isDirectory()) {
				ClassTreeNode dir = findOrAddNode(
						file.getName(), dst, true, model, quiet);
				syncChildren(child, dir, model, quiet, cancel);
				// A directory that holds no classes after the recursive sync is dropped, and
				// listeners are told only when quiet is false.
				if (dir.getChildCount() == 0) {
					int idx = dst.getIndex(dir);
					dst.remove(dir);
					if (!quiet)
						model.nodesWereRemoved(dst, new int[] { idx },
								new Object[] { dir });
				}
			}else if (file.getName().toLowerCase().endsWith(".class"))
				findOrAddNode(toClassName(file.getName()), dst, false, model, quiet);
		}
	}

	private void collectClasses(
			DefaultMutableTreeNode node,
			List<ClassEntry> out,
			String path) {
		int childCount = node.getChildCount();
		for (int i = 0; i < childCount; i++) {
			DefaultMutableTreeNode child =
					(DefaultMutableTreeNode)node.getChildAt(i);
			File file = ((FileProvider)child).getFile();
			// Relative files are resolved against baseDir when one is set, and absolute files are
			// used as they are.
			if (file != null && !file.isAbsolute() && baseDir != null)
				file = new File(baseDir, file.getPath());
			if (file != null && !file.isDirectory() &&
					file.getName().toLowerCase().endsWith(".class"))
				out.add(new ClassEntry(
						this,
						file.getPath(),
						toClassName((path.length() == 0 ? "" : path + "/") +
								file.getName())));
			// The accumulated path joins segments with "/", so a class two levels down reaches
			// toClassName as "a/b/Foo.class"; nodes without a file contribute their label instead.
			String entry = (file != null ? file.getName() : child.toString());
			collectClasses(child, out,
					(path.length() == 0 ? "" : path + "/") + entry);
		}
	}

	@Override
	public String getRootName() {
		return "";
	}
}
