/*
 * Describes one class found in a class source: a path that only that source knows how to read, and
 * the class's dotted name. loadClassFile reads the bytes back through the owning source.
 * isNameConsistent compares the stored name with the name recorded inside the class file.
 */
package com.welneria.framework.classsource;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassEntry {
    private ClassSource classSource;
    private String path;
    private String className;
    
    public ClassEntry(ClassSource classSource, String path, String className) {
        this.classSource = classSource;
        this.path = path;
        // Slash and backslash separators both become dots, so a/b/C and a\b\C both give a.b.C.
        this.className = className.replace('/', '.').replace('\\', '.');
    }
    public ClassSource getClassSource() {
        return classSource;
    }
    public String getPath() {
        return path;
    }
    public String getClassName() {
        return className;
    }
    
    public ClassFile loadClassFile() throws IOException, InvalidByteCodeException {
        return classSource.readClassFile(path);
    }

    @Override
    public String toString() {
        return getClassName();
    }

    public boolean isNameConsistent() {
        try {
            // Both names are split on dots and slashes, so a.b.C and a/b/C compare equal. Any
            // failure to load or read counts as inconsistent, including a null class file.
            return splitName(getClassName()).equals(splitName(loadClassFile().getThisClassName()));
        }
        catch (Exception e) {
            return false;
        }
    }

    private List<String> splitName(String name) {
        return new LinkedList<>(Arrays.asList(name.replace('.', '/').split("/")));
    }
}
