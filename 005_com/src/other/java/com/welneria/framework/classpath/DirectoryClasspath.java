/*
 * Classpath entry backed by a directory tree of class files, with packages as subdirectories.
 * Lookups map dotted names to paths, listing and tree filling walk the tree recursively, and the
 * module name comes from a module-info class at the root. A path that could not be canonicalized
 * makes the entry empty.
 */
package com.welneria.framework.classpath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class DirectoryClasspath extends ModularClasspathEntry
{
	@Override
	public ClassEntry findClass(String name)
	{
		if (getDirectoryFile() == null)
			return null;

		// com.x.Foo maps to dir/com/x/Foo.class. A missing or unreadable file gives null, so a
		// composite tries its next entry.
		File classFile = new File(getDirectoryFile(), name.replace('.', '/') + CLASS_SUFFIX);
		if (!classFile.exists() || !classFile.canRead())
			return null;

		return new ClassEntry(this, classFile.getPath(), name);
	}

	@Override
	public Iterator<ClassEntry> listClasses(boolean classesOnly)
	{
		File rootDir = getDirectoryFile();
		if (rootDir == null)
			return Collections.emptyIterator();

		List<ClassEntry> classNames = new LinkedList<>();
		collectClassNames(rootDir, classNames, "", classesOnly);
		return classNames.iterator();
	}

	@Override
	public InputStream openClassStream(String name) throws IOException
	{
		File file = resolveFile(name);
		if (file != null)
			return new FileInputStream(file);

		return null;
	}

	private File resolveFile(String name)
	{
		File file = new File(name);
		// Relative names resolve against the directory; absolute names are used as given, and a
		// missing file yields null.
		if (!file.isAbsolute() && getDirectoryFile() != null)
			file = new File(getDirectoryFile(), name);
		if (!file.exists())
			return null;

		return file;
	}

	@Override
	public void populateTree(DefaultTreeModel treeModel, boolean rebuild, CancelCheck cancelCheck)
	{
		File rootDir = getDirectoryFile();
		if (rootDir == null)
			return;

		ClassTreeNode rootNode = (ClassTreeNode)treeModel.getRoot();
		addDirectoryNodes(rootDir, rootNode, treeModel, rebuild, cancelCheck);
	}

	private void addDirectoryNodes(File dir, ClassTreeNode parent, DefaultTreeModel treeModel, boolean rebuild, CancelCheck cancelCheck)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;

		for (File file : files)
		{
			if (cancelCheck != null && cancelCheck.isCancelled())
				return;

			if (file.isDirectory())
			{
				// Each subdirectory becomes a package node, which is dropped again if it ends up
				// with no classes. Removals from a shown model fire events so the tree redraws.
				ClassTreeNode subNode = findOrInsertChild(file.getName(), parent, true, treeModel, rebuild);
				addDirectoryNodes(file, subNode, treeModel, rebuild, cancelCheck);
				if (subNode.getChildCount() == 0)
				{
					int index = parent.getIndex(subNode);
					parent.remove(subNode);
					if (!rebuild)
						treeModel.nodesWereRemoved(parent, new int[] { index }, new Object[] { subNode });
				}
			}
			else
			{
				String cn = file.getName();
				// The suffix test ignores case; other files are skipped.
				if (cn.toLowerCase().endsWith(CLASS_SUFFIX))
				{
					cn = stripSuffix(cn, true);
					findOrInsertChild(cn, parent, false, treeModel, rebuild);
				}
			}
		}
	}

	private void collectClassNames(File dir, List<ClassEntry> classNames, String prefix, boolean classesOnly)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;

		for (File file : files)
		{
			// Names use slashes. For root/com/x/Foo.class the prefix grows from empty to com to
			// com/x, giving com/x/Foo once the suffix is stripped.
			String cn = prefix.length() == 0 ? "" : prefix + "/";

			if (file.isDirectory())
			{
				collectClassNames(file, classNames, cn + file.getName(), classesOnly);
			}
			else if (!classesOnly || file.getName().toLowerCase().endsWith(CLASS_SUFFIX))
			{
				// Without classesOnly, every file is listed with its name unchanged.
				ClassEntry entry = new ClassEntry(this, file.getPath(), stripSuffix(cn + file.getName(), classesOnly));
				classNames.add(entry);
			}
		}
	}

	@Override
	public String getModuleName()
	{
		// Without a usable directory, the empty name is returned without going through the cache.
		if (getDirectoryFile() == null)
			return "";

		return super.getModuleName();
	}

	@Override
	protected InputStream openModuleInfoStream()
	{
		File rootDir = getDirectoryFile();
		if (rootDir != null)
		{
			// Only a module-info class at the root counts; a file that disappears before it is
			// opened yields null.
			File moduleFile = new File(rootDir, MODULE_INFO_FILE);
			if (moduleFile.exists())
			{
				try
				{
					return new FileInputStream(moduleFile);
				}
				catch (FileNotFoundException ex)
				{
				}
			}
		}
		return null;
	}
}
