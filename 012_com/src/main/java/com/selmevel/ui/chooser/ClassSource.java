package com.selmevel.ui.chooser;

import java.io.IOException;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * A place classes are read from: a directory, a JAR archive or several of them together. It finds
 * and lists its classes, reads their class files and adds its package tree to a tree model.
 */
public interface ClassSource {
	/**
	 * Returns null when the source has no class of that name.
	 */
	ClassEntry findClass(String className);

	ClassEntry[] findClasses(ClassAcceptor acceptor);

	Iterator<ClassEntry> listClasses();

	/**
	 * Returns null when the source has no such class.
	 */
	ClassFile loadClassFile(String classNameOrLocation) throws IOException, InvalidByteCodeException;

	/**
	 * @param absolute whether the nodes show absolute locations
	 */
	void populateTree(DefaultTreeModel model, boolean absolute);

	void addListener(ClassSourceListener listener);

	void removeListener(ClassSourceListener listener);
}
