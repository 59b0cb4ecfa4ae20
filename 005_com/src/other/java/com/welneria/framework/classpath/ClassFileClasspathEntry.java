/*
 * Classpath entry whose path names a single class file rather than a directory. Every lookup
 * re-reads that file to get its dotted class name, and any read error makes the entry look empty.
 * There is no module-info, so the module name is empty.
 */
package com.welneria.framework.classpath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassFileClasspathEntry extends ModularClasspathEntry
{
	@Override
	public ClassEntry findClass(String name)
	{
		File file = getDirectoryFile();
		if (file == null)
			return null;

		try
		{
			String cn = readClassName();
			// Matches only the exact dotted name read from the file, such as com.x.Foo.
			if (!cn.equals(name))
				return null;

			return new ClassEntry(this, file.getPath(), name);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private String readClassName() throws InvalidByteCodeException, IOException
	{
		return ClassFileReader.readFromFile(getDirectoryFile()).getThisClassName().replace('/', '.');
	}

	@Override
	public Iterator<ClassEntry> listClasses(boolean classesOnly)
	{
		List<ClassEntry> classNames = new ArrayList<>();
		String path = getDirectoryFile().getPath();
		try
		{
			ClassEntry entry = new ClassEntry(this, path, readClassName());
			classNames.add(entry);
		}
		catch (Exception ex)
		{
			// When non-class entries are wanted, an unreadable file is still listed under its file
			// name.
			if (!classesOnly)
			{
				ClassEntry entry = new ClassEntry(this, path, getDirectoryFile().getName());
				classNames.add(entry);
			}
		}
		return classNames.iterator();
	}

	@Override
	public InputStream openClassStream(String name) throws IOException
	{
		File file = new File(name);
		// Only the canonical file path, which findClass stores in its entries, opens a stream; any
		// other name returns null.
		if (file.equals(getDirectoryFile()))
			return new FileInputStream(getDirectoryFile());

		return null;
	}

	@Override
	public void populateTree(DefaultTreeModel treeModel, boolean rebuild, CancelCheck cancelCheck)
	{
		try
		{
			String cn = readClassName();

			String[] parts = cn.split("\\.");
			ClassTreeNode parent = (ClassTreeNode)treeModel.getRoot();
			// All parts but the last are packages: com.x.Foo adds com, then x, then class Foo.
			for (int i = 0; i < parts.length; i++)
				parent = findOrInsertChild(parts[i], parent, i < parts.length - 1, treeModel, rebuild);
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	protected InputStream openModuleInfoStream()
	{
		return null;
	}
}
