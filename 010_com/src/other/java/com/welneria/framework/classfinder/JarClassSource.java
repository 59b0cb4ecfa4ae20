/*
 * Provides the classes stored in a JAR archive, optionally limited to entries under a path prefix.
 * setFile keeps the archive open for single lookups and stream reads, while iterateClasses and
 * populateTree each open their own JarFile for a full pass. References built by findClass join the
 * archive path and the entry name with '!'. openStream accepts either that form or a bare entry
 * name.
 */
package com.welneria.framework.classfinder;

import com.welneria.framework.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.tree.DefaultTreeModel;

public class JarClassSource extends AbstractClassSource {
	private JarFile jarFile;	
	private String prefix = "";

	/**
	 * @return the internal path prefix used for filtering Jar contents; "" (the default)
	 * includes all elements.
	 */
	public String getPrefix() {
		return prefix;
	}
	
	/**
	 * Sets the path prefix of contained classes; set to "" if contained classes
	 * are at the top-level of the archive.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	@Override
	public void setFile(String file) {
		super.setFile(file);
		File path = getFile();
		if (path != null) {
			try {
				// Opened without signature verification; on IOException jarFile keeps its previous
				// value.
				jarFile = new JarFile(path, false);
			} catch (IOException ioe) {
			}
		}
	}

	@Override
	public String getLocation() {
		// Without an open archive, the location is reported as empty.
		if (jarFile == null) return "";
		return super.getLocation();
	}
	
	@Override
	protected InputStream openModuleInfo() {
		if (jarFile == null) return null;
		ZipEntry entry = jarFile.getEntry("module-info.class");
		if (entry != null) {
			try {
				return jarFile.getInputStream(entry);
			} catch (IOException ioe) {
				return null;
			}
		}
		return null;
	}
	
	@Override
	public ClassReference findClass(String fullClassName) {
		File file = getFile();
		if (file == null) return null;

		if (jarFile == null) return null;
		
		// Example: with prefix "" and a.b.C the entry is a/b/C.class, and the reference path is
		// the archive path followed by !a/b/C.class.
		String entryName = prefix + fullClassName.replace('.', '/') + ".class";
		JarEntry entry = jarFile.getJarEntry(entryName);
		if (entry != null) {
			String path = file.getPath()
					+ "!" + entryName;
			return new ClassReference(this, path, fullClassName);
		}
		return null;
	}
	
	@Override
	public Iterator<ClassReference> iterateClasses(boolean classesOnly) {
		File file = getFile();
		if (file == null) return Collections.emptyIterator();
		
		List<ClassReference> entries = new LinkedList<>();
		try {
			JarFile jar = new JarFile(file, false);
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				JarEntry jarEntry = e.nextElement();
				// Here the reference path is the bare entry name, which openStream also accepts.
				if (isCandidate(jarEntry, classesOnly)) {
					entries.add(new ClassReference(this, jarEntry.getName(), stripPrefix(jarEntry.getName(), classesOnly)));
				}
			}
			jar.close();
		} catch (IOException ioe) {
		}
		return entries.iterator();		
	}

	@Override
	public InputStream openStream(String packagePath) throws IOException {
		if (packagePath == null) return null;
		// Everything up to and including '!' is dropped, so /x/lib.jar!a/b/C.class reads the entry
		// a/b/C.class.
		int slashLoc = packagePath.indexOf('!');
		if (slashLoc > -1) {
			packagePath = packagePath.substring(slashLoc+1);
		}
		if (jarFile == null) return null;
		JarEntry entry = jarFile.getJarEntry(packagePath);
		if (entry == null) return null;
		return jarFile.getInputStream(entry);
	}
	
	@Override
	public void populateTree(DefaultTreeModel searchModel, boolean rootChanged, ProgressMonitor progressMonitor) {
		File file = getFile();
		if (file == null) return;
		
		try {
			JarFile jar = new JarFile(file, false);
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				// Cancellation is checked before each entry; nodes added so far stay in the model.
				if (progressMonitor != null && progressMonitor.isCanceled()) {
					return;
				}
				JarEntry jarEntry = e.nextElement();
				if (isCandidate(jarEntry, true)) {
					addPathToTree(stripPrefix(jarEntry.getName(), true),
								searchModel, rootChanged);
				}
			}
			jar.close();
		} catch (IOException ioe) {
		}
	}
	
	private void addPathToTree(String classPath, DefaultTreeModel model, boolean rootChanged) {
		String[] fields = classPath.replace('\\', '/').split("/");
		ClassTreeNode current = (ClassTreeNode) model.getRoot(); 
		for (int i = 0; i < fields.length; ++i) {
			// Every segment except the last is passed with true. For example, a/b/C.class passes a
			// and b with true and C.class with false.
			current = addNode(fields[i], current, i < fields.length-1, model, rootChanged);
		}
	}

	@Override
	public void close() {
		if (jarFile != null) {
			try {
				jarFile.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	@Override
	protected String stripPrefix(String jarClassPath, boolean classesOnly) {
		// Removes the first prefix.length() characters from whatever the base class returns.
		return super.stripPrefix(jarClassPath, classesOnly).substring(prefix.length());
	}

	private boolean isCandidate(JarEntry entry, boolean classesOnly) {
		// Directories are skipped and the name must start with prefix. When classesOnly is set,
		// the name must also end in .class, in any letter case.
		return !entry.isDirectory()
				&& entry.getName().startsWith(prefix) // Filtering
				&& (!classesOnly || entry.getName().toLowerCase().endsWith(".class")); // Only classes?
	}
}
