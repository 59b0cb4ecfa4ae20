/*
 * Class source backed by a jar archive. setPath opens the archive once, findClass and
 * loadClassFile read through that handle, and finalize closes it. listClasses and populateTree
 * open the archive anew on each call and treat entries ending in .class, in any case, as classes.
 */
package com.selmevel.ui.chooser;

import com.welneria.framework.classbrowser.TreeDirectoryNode;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class JarSource extends AbstractSource {
	private JarFile jarFile;
	
	public JarSource() {
		
	}

	public void setPath(String path) {
		super.setPath(path);
		File file = getFile();
		if (file == null) return;
		try {
			// If the archive cannot be opened, jarFile keeps its previous value, which is null on
			// first use.
			jarFile = new JarFile(file);
		} catch (IOException e) {
		}
	}
	
	public ClassEntry findClass(String className) {
		File file = getFile();
		if (file == null) return null;
		if (jarFile == null)
			return null;
		String path = className.replace('.', '/') + CLASS_SUFFIX;
		if (jarFile.getJarEntry(path) != null)  {
			// The location is the archive path, '!', then the entry name, for example
			// app.jar!com/x/Foo.class.
			return new ClassEntry(this, file.getPath() + '!' + path, className);
		} else {
			return null;
		}
	}
	
	public Iterator<ClassEntry> listClasses() {
		File file = getFile();
		if (file == null) return null;
		List<ClassEntry> classes = new LinkedList<ClassEntry>();
		// An IOException while reading ends the listing silently and keeps the entries gathered so
		// far.
		try {
			JarFile jarFile = new JarFile(file);
			Enumeration<JarEntry> enumeration = jarFile.entries();
			while (enumeration.hasMoreElements()) {
				JarEntry entry = enumeration.nextElement();
				if (entry.isDirectory()) continue;
				String fileName = entry.getName();
				if (fileName.toLowerCase().endsWith(CLASS_SUFFIX))
					classes.add(new ClassEntry(this, entry.getName(), stripSuffix(entry.getName())));
			}
		} catch (IOException e) {
		}
		return classes.iterator();
	}
	
	public ClassFile loadClassFile(String location) throws IOException, InvalidByteCodeException {
		if (location == null)
			return null;
		// locations look like "archive!entry"; only the entry part is looked up
		int offset = location.indexOf('!');
		if (offset > -1) {
			location = location.substring(offset + 1);
		}
		if (jarFile == null)
			return null;
		JarEntry entry = jarFile.getJarEntry(location);
		if (entry == null)
			return null;
		return ClassFileReader.readFromInputStream(jarFile.getInputStream(entry));
	}
	
	public void populateTree(DefaultTreeModel model, boolean absolute) {
		File file = getFile();
		if (file == null) return;
		try {
			JarFile jarFile = new JarFile(file);
			Enumeration<JarEntry> enumeration = jarFile.entries();
			while (enumeration.hasMoreElements()) {
				JarEntry entry = enumeration.nextElement();
				if (entry.isDirectory()) continue;
				String fileName = entry.getName();
				if (fileName.toLowerCase().endsWith(CLASS_SUFFIX))
					addToTree(stripSuffix(entry.getName()), model, absolute);
			}
		} catch (IOException e) {
		}
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
		if (jarFile != null)
			jarFile.close();
	}
	
	private void addToTree(String path, DefaultTreeModel model, boolean absolute) {
		// Backslashes count as separators too. For com/x/Foo, com and x are added as directories
		// and Foo as a class, and because addNode returns existing nodes, shared prefixes reuse
		// one branch.
		String[] parts = path.replace('\\', '/').split("/");
		TreeDirectoryNode parent = (TreeDirectoryNode)model.getRoot();
		for (int i = 0; i < parts.length; i++)
			parent = addNode(parts[i], parent, i < parts.length - 1, model, absolute);
	}
	
}
