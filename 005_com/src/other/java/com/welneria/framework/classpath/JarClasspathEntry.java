/*
 * Exposes the classes inside one jar file as a class path entry, limited to entries under an
 * optional name prefix. setDirectory opens the jar once and keeps it for lookups by name, for
 * reading entries and for module-info. Listing and tree building open their own JarFile for each
 * call. Entry names are shown with the prefix removed, and classes found here are given paths of
 * the form jar path, '!', entry name. A jar that cannot be opened leaves these methods returning
 * null, empty results or an empty module name.
 */
package com.welneria.framework.classpath;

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

public class JarClasspathEntry extends ModularClasspathEntry {

    private JarFile jar;
    /**
     * Stripped from display names and required at the start of every listed entry, e.g. a prefix
     * such as "BOOT-INF/classes/".
     */
    private String entryPrefix = "";
    
    public String getEntryPrefix() {
        return entryPrefix;
    }

    public void setEntryPrefix(String value) {
        entryPrefix = value;
    }
    
    @Override
    public void setDirectory(String directory) {
        super.setDirectory(directory);
        
        File file = getDirectoryFile();
        if (file != null) {
            try {
                // If opening fails the field keeps its previous value, which is null on a fresh
                // entry.
                jar = new JarFile(file, false);
            } catch (IOException ex) {
            }
        }
    }
    
    @Override
    public String getModuleName() {
        if (jar == null)
            return "";
        
        return super.getModuleName();
    }

    @Override
    protected InputStream openModuleInfoStream() {
        if (jar == null)
            return null;
        
        ZipEntry entry = jar.getEntry("module-info.class");
        if (entry != null) {
            try {
                return jar.getInputStream(entry);
            } catch (IOException ex) {
            }
        }
        
        return null;
    }
    
    @Override
    public ClassEntry findClass(String name) {
        File file = getDirectoryFile();
        if (file == null)
            return null;
        
        if (jar == null)
            return null;
        
        // Joins the prefix with the dotted name: prefix "p/" and a.b.C give "p/a/b/C.class".
        String fileEntryName = entryPrefix + name.replace('.', '/') + ".class";
        JarEntry entry = jar.getJarEntry(fileEntryName);
        if (entry != null) {
            // The "!" separator is what openEntry later cuts on to get the entry name back.
            return new ClassEntry(this, file.getPath() + "!" + fileEntryName, name);
        }

        return null;
    }
    
    @Override
    public Iterator<ClassEntry> listClasses(boolean classesOnly) {
        File file = getDirectoryFile();
        if (file == null)
            return Collections.emptyIterator();
        
        List<ClassEntry> classes = new LinkedList<>();
        
        try {
            JarFile jar2 = new JarFile(file, false);
            Enumeration<JarEntry> e = jar2.entries();
            while (e.hasMoreElements()) {
                JarEntry jarClassEntry = e.nextElement();
                if (isCandidate(jarClassEntry, classesOnly))
                    classes.add(new ClassEntry(this, jarClassEntry.getName(), toDisplayName(jarClassEntry.getName(), classesOnly)));
            }
            jar2.close();
        }
        catch (IOException ex) {
        }
        
        return classes.iterator();
    }
    
    @Override
    public InputStream openEntry(String name) throws IOException {
        if (name == null)
            return null;
        
        // remove file path prefix
        int offset;
        // Only the part after the first '!' is used, so both full paths and bare entry names work.
        if ((offset = name.indexOf('!')) > -1) {
            name = name.substring(offset + 1);
        }
        
        if (jar == null)
            return null;
        
        JarEntry jarEntry = jar.getJarEntry(name);
        if (jarEntry == null)
            return null;
        
        return jar.getInputStream(jarEntry);
    }

    @Override
    public void buildTree(DefaultTreeModel model, boolean classesOnly, CancelCheck cancel) {
        // Candidates are always filtered and named as class files here, while classesOnly only
        // reaches findOrInsertChild.
        File file = getDirectoryFile();
        if (file == null)
            return;
        
        try {
            JarFile jar2 = new JarFile(file, false);
            Enumeration<JarEntry> e = jar2.entries();
            while (e.hasMoreElements()) {
                // Checked before each entry, so a cancel leaves the model with only the paths
                // added so far.
                if (cancel != null && cancel.isCanceled())
                    return;
                
                JarEntry entry = e.nextElement();
                if (isCandidate(entry, true))
                    addPath(toDisplayName(entry.getName(), true), model, classesOnly);
            }
            jar2.close();
        }
        catch (IOException ex) {
        }
    }
    
    /**
     * Splits on '/' after turning backslashes into slashes; every part but the last becomes a
     * directory node, e.g. a/b/C.class gives nodes a, b and the leaf C.class.
     */
    private void addPath(String path, DefaultTreeModel model, boolean classesOnly) {
        String[] parts = path.replace('\\', '/').split("/");
        ClassTreeNode parent = (ClassTreeNode)model.getRoot();
        for (int i = 0; i < parts.length; i++) {
            boolean directory = i < parts.length - 1;
            parent = findOrInsertChild(parts[i], parent, directory, model, classesOnly);
        }
    }

    @Override
    public void close() {
        if (jar != null) {
            try {
                jar.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    @Override
    protected String toDisplayName(String name, boolean classesOnly) {
        // Cuts the prefix length from the inherited display name; isCandidate already ensured the
        // entry starts with the prefix.
        return super.toDisplayName(name, classesOnly).substring(entryPrefix.length());
    }

    /**
     * Rejects directory entries and entries outside the prefix, and when classesOnly is set also
     * needs a ".class" ending in any letter case.
     */
    private boolean isCandidate(JarEntry e, boolean classesOnly) {
        return !e.isDirectory() && e.getName().startsWith(entryPrefix) &&
                (!classesOnly || e.getName().toLowerCase().endsWith(".class"));
    }
}
