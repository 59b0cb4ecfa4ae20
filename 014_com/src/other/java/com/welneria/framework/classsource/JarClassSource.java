/*
 * Class source backed by one jar file, optionally limited to entries under a path prefix whose
 * length is cut from the start of derived class names. setPath opens the jar and keeps it for
 * lookups, for reading class files and for module-info. iterator and populateTree each open their
 * own copy of the jar to list entries. Entries found by lookup carry the jar path and entry name
 * joined by '!', and readClassFile accepts either that form or a bare entry name.
 */
package com.welneria.framework.classsource;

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

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class JarClassSource extends FileClassSource {
    private JarFile jarFile;
    /**
     * The empty default matches every entry. A lookup builds prefix + a/b/C.class with no
     * separator added, so a non-empty prefix needs its trailing slash.
     */
    private String prefix = "";

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void setPath(String path) {
        super.setPath(path);
        File f = getFile();
        if (f != null) {
            try {
                // If opening fails, jarFile keeps its previous value; while it is null, getPath
                // returns an empty string and lookups return null.
                this.jarFile = new JarFile(f);
            }
            catch (IOException e) {
            }
        }
    }
    
    @Override
    public String getPath() {
        if (jarFile == null)
            return "";
        return super.getPath();
    }
    
    @Override
    protected InputStream openModuleInfo() {
        if (jarFile == null)
            return null;
        // Only a module-info at the jar root is read; the prefix is not applied.
        ZipEntry entry = jarFile.getEntry("module-info.class");
        if (entry != null) {
            try {
                return jarFile.getInputStream(entry);
            } catch (IOException e) {
                return null;
            }
        }
        else
            return null;
    }

    @Override
    public ClassEntry findClassEntry(String className) {
        File f = getFile();
        if (f == null)
            return null;
        if (jarFile == null)
            return null;
        // For example, an empty prefix and a.b.C give a/b/C.class.
        String classEntryName = prefix + className.replace('.', '/') + ".class";
        JarEntry entry = jarFile.getJarEntry(classEntryName);
        if (entry != null)
            return new ClassEntry(this, f.getPath() + "!" + classEntryName, className);
        else
            return null;
    }
    
    @Override
    public Iterator<ClassEntry> iterator() {
        File f = getFile();
        if (f == null)
            return Collections.emptyIterator();
        List<ClassEntry> list = new LinkedList<>();
        try {
            // A separate JarFile is opened and closed here. If an IOException occurs, the entries
            // listed so far are returned.
            JarFile jar = new JarFile(f);
            Enumeration<JarEntry> e = jar.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                if (isClassEntry(entry)) {
                    list.add(new ClassEntry(this, entry.getName(), toClassName(entry.getName())));
                }
            }
            jar.close();
        }
        catch (IOException ex) {
        }
        return list.iterator();
    }
    
    @Override
    public ClassFile readClassFile(String classPath) throws IOException, InvalidByteCodeException {
        if (classPath == null)
            return null;
        // drop the archive path in front of '!'
        int i = classPath.indexOf('!');
        // For example, /x/lib.jar!a/B.class becomes a/B.class.
        if (i > -1)
            classPath = classPath.substring(i + 1);
        if (jarFile == null)
            return null;
        JarEntry e = jarFile.getJarEntry(classPath);
        if (e == null)
            return null;
        // Null is returned instead of throwing when no jar is open or the entry is absent.
        return ClassFileReader.readFromInputStream(jarFile.getInputStream(e));
    }

    @Override
    public void populateTree(DefaultTreeModel model, boolean useClassLoader, CancelCheck cancelCheck) {
        File f = getFile();
        if (f == null)
            return;
        try {
            JarFile jar = new JarFile(f);
            Enumeration<JarEntry> e = jar.entries();
            while (e.hasMoreElements()) {
                // Checked before each entry; a cancel leaves the tree holding only the classes
                // added so far.
                if (cancelCheck != null && cancelCheck.isCancelled())
                    return;
                JarEntry entry = e.nextElement();
                if (isClassEntry(entry)) {
                    addPath(toClassName(entry.getName()), model, useClassLoader);
                }
            }
            jar.close();
        }
        catch (IOException ex) {
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the jar kept from setPath when the object is collected.
        this.close();
    }

    private void addPath(String className, DefaultTreeModel model, boolean useClassLoader) {
        // Splits on slash or backslash; every part except the last becomes a directory node, so
        // a/b/C gives directories a and b and the leaf C.
        String parts[] = className.replace('\\', '/').split("/");
        ClassTreeNode node = (ClassTreeNode)model.getRoot();
        for (int i = 0; i < parts.length; ++i) {
            // Each step continues from the node returned for the previous part, starting at the
            // model's root.
            node = findOrAddChild(parts[i], node, i < parts.length - 1, model, useClassLoader);
        }
    }

    @Override
    public void close() {
        if (jarFile != null) {
            try {
                jarFile.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String toClassName(String fullPath) {
        // Removes as many leading characters as the prefix has from the name the superclass
        // derives.
        return super.toClassName(fullPath).substring(prefix.length());
    }
    
    private boolean isClassEntry(JarEntry e) {
        // The .class suffix is matched case-insensitively, so A.CLASS also counts; directories and
        // entries outside the prefix are skipped.
        return !e.isDirectory() && e.getName().startsWith(prefix) && e.getName().toLowerCase().endsWith(".class");
    }
}
