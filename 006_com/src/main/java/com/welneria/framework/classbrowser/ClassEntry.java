package com.welneria.framework.classbrowser;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * Stores the location and path of an indexed class.
 */
public class ClassEntry {
    private AbstractClassSource location;
    private String path;
    private String className;

    /**
     * @param location the location of the original source
     * @param path the source-specific path, also passed to {@code readClassFile}
     * @param className the fully-qualified class name
     */
    public ClassEntry(AbstractClassSource location, String path, String className) {
        this.location = location;
        this.path = path;
        // Both slash separators become dots, so "a/b\\C" is stored as "a.b.C".
        this.className = className.replace('/', '.').replace('\\', '.');
    }

    public AbstractClassSource getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }

    public String getClassName() {
        return className;
    }

    public ClassFile readClassFile() throws IOException, InvalidByteCodeException {
        return location.readClassFile(path);
    }

    @Override
    public String toString() {
        return getClassName();
    }

    /**
     * Rejects entries whose stored name differs from the name inside the class file; any read
     * error also counts as a mismatch.
     */
    public boolean matchesClassName() {
        try {
            return splitName(getClassName()).equals(splitName(readClassFile().getThisClassName()));
        } catch (Exception e) {
            return false;
        }
    }

    private List splitName(String s) {
        return new LinkedList(Arrays.asList(s.replace('.', '/').split("/")));
    }
}
