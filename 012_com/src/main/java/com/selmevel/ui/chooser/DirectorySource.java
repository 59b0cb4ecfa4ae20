/*
 * Class source backed by a directory tree of class files rooted at the canonical path. Dotted
 * names are turned into relative paths to locate classes, and the tree is walked to list them. For
 * display, directories and class files are mirrored into the tree model, and directories left
 * without classes are removed again.
 */
package com.selmevel.ui.chooser;

import com.welneria.framework.classbrowser.TreeDirectoryNode;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class DirectorySource extends AbstractSource {
	
	@Override
	public ClassEntry findClass(String className) {
		File file = getFile();
		if (file == null) return null;
		// com.x.Foo becomes root/com/x/Foo.class, and the location stored is that file's path.
		file = new File(file, className.replace('.', '/') + CLASS_SUFFIX);
		if (file.exists() && file.canRead())
			return new ClassEntry(this, file.getPath(), className);
		else
			return null;
	}

	@Override
	public Iterator<ClassEntry> listClasses() {
		File dir = getFile();
		if (dir == null) return null;
		List<ClassEntry> classes = new LinkedList<ClassEntry>();
		collectClasses(dir, classes, "");
		return classes.iterator();
	}

	public ClassFile loadClassFile(String location) throws IOException, InvalidByteCodeException {
		File file = new File(location);
		// Relative locations are resolved against the root, while the absolute paths this source
		// stores are used as given.
		if (!file.isAbsolute() && getFile() != null)
			file = new File(getFile(), location);
		// A missing file yields null rather than an error, so a composite source can try the next
		// source.
		if (!file.exists())
			return null;
		return ClassFileReader.readFromFile(file);
	}

	public void populateTree(DefaultTreeModel model, boolean absolute) {
		File dir = getFile();
		if (dir == null) return;
		populateDirectory(dir, (TreeDirectoryNode)model.getRoot(), model, absolute);
	}

	private void populateDirectory(File dir, TreeDirectoryNode parent, DefaultTreeModel model, boolean absolute) {
		File[] content = dir.listFiles();
		if (content == null) return;
		TreeDirectoryNode current;
		for (File file : content) {
			if (file.isDirectory()) {
				current = addNode(file.getName(), parent, true, model, absolute);
				populateDirectory(file, current, model, absolute);
				// drop directories that contain no classes
				if (current.getChildCount() == 0) {
					// The index is read before removal because the removal event must report where
					// the node was.
					int index = parent.getIndex(current);
					parent.remove(current);
					if (!absolute)
						model.nodesWereRemoved(parent, new int[] { index },
								new Object[] { current });
				}
			}
			else if (file.getName().toLowerCase().endsWith(CLASS_SUFFIX))
				addNode(stripSuffix(file.getName()), parent, false, model, absolute);
		}
	}

	/**
	 * path holds dir's slash-separated path relative to the root. For example,
	 * root/com/x/Foo.class is collected as com/x/Foo, which ClassEntry turns into com.x.Foo.
	 */
	private void collectClasses(File dir, List<ClassEntry> classes, String path) {
		File[] content = dir.listFiles();
		if (content == null) return;
		for (File file : content) {
			if (file.isDirectory()) {
				collectClasses(file, classes,
					(path.length() == 0 ? "" : path + "/") + file.getName());
			}
			else if (file.getName().toLowerCase().endsWith(CLASS_SUFFIX)) {
				classes.add(
					new ClassEntry(this, file.getPath(),
						stripSuffix((path.length() == 0 ? "" : path + "/") + file.getName())));
			}
		}
	}

}
