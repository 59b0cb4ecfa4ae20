/*
 * Accepts classes that declare a method named main with descriptor ([Ljava/lang/String;)V; its
 * modifiers are not checked. For directory sources, the class's package path must also match the
 * file's directories, ending exactly at the source's root directory.
 */
package com.welneria.framework.classsource;

import java.io.File;
import java.io.IOException;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class MainClassFilter implements ClassFilter {
    @Override
    public boolean accept(ClassEntry e) throws IOException {
        ClassFile classFile;
        try {
            classFile = e.loadClassFile();
        }
        catch (Exception e2) {
            // A load failure or a null class file rejects the entry instead of failing the search.
            return false;
        }
        if (classFile == null)
            return false;
        try {
            if (classFile.getMethod("main", "([Ljava/lang/String;)V") == null)
                return false;
            if (e.getClassSource() instanceof DirClassSource) {
                File c1 = new File(classFile.getThisClassName());
                File c2 = new File(e.getPath());
                // walk up class name and file path together; the package must match the directory layout
                while (true) {
                    // Trace for class a/B at root/a/B.class: one step gives c1 = a and c2 =
                    // root/a, and the names match. On the next pass c1 has no parent, so c2's
                    // parent, root, must equal the source directory.
                    if (c1.getParent() == null || c2.getParent() == null) {
                        File f = ((DirClassSource)e.getClassSource()).getFile();
                        return c1.getParent() == null && c2.getParent() != null && c2.getParentFile().equals(f);
                    }
                    c1 = c1.getParentFile();
                    c2 = c2.getParentFile();
                    // Each package segment must equal the directory name at the same depth.
                    if (!c1.getName().equals(c2.getName()))
                        return false;
                }
            }
            return true;
        }
        catch (InvalidByteCodeException exc) {
            return false;
        }
    }
}
