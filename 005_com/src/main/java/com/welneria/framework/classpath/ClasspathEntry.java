/*
 * Contract for one source of classes: lookup by name, filtered search with cancellation, raw class
 * streams, filling a Swing package tree and change listeners. Each entry can be iterated over its
 * class entries and closed.
 */
package com.welneria.framework.classpath;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public interface ClasspathEntry extends AutoCloseable, Iterable<ClassEntry>
{
	public ClassEntry findClass(String name);
	public ClassEntry[] findClasses(ClassFilter filter, CancelCheck cancelCheck);
	/**
	 * Reads the class through openClassStream, so overriding that method alone changes what gets
	 * parsed here.
	 */
	public default ClassFile readClassFile(String name) throws IOException, InvalidByteCodeException
	{
		return ClassFileReader.readFromInputStream(openClassStream(name));
	}
	public InputStream openClassStream(String name) throws IOException;

	public void populateTree(DefaultTreeModel treeModel, boolean rebuild, CancelCheck cancelCheck);

	public void addListener(ClasspathChangeListener listener);
	public void removeListener(ClasspathChangeListener listener);

	@Override
	public void close();
}
