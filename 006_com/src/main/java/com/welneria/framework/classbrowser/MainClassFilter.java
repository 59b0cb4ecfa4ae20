/*
 * Accepts classes whose class file declares main(String[]) returning void. A class under a
 * DirectoryClassSource must also sit at the directory position that its package names give.
 * Unreadable or invalid class files are rejected.
 */
package com.welneria.framework.classbrowser;

import java.io.File;
import java.io.IOException;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/** Filter for classes declaring a main(String[]) method. */
public class MainClassFilter implements ClassFilter {

    @Override
    public boolean accepts(ClassEntry ce) throws IOException {
        ClassFile cf;
        try {
            cf = ce.readClassFile();
        } catch (Exception e1) {
            return false;
        }
        if (cf == null)
            return false;

        try {
            if (cf.getMethod("main", "([Ljava/lang/String;)V") == null)
                return false;
            if (ce.getLocation() instanceof DirectoryClassSource) {
                File checkName = new File(cf.getThisClassName());
                File checkFile = new File(ce.getPath());
                // Walks up the class name and the file path together while their directory names
                // agree. Example: the name a/b/Main with the path /base/a/b/Main.class steps to
                // a/b and /base/a/b, then to a and /base/a. Since a has no parent, the class is
                // accepted only if /base equals the source's file.
                do {
                    if (checkName.getParent() == null || checkFile.getParent() == null) {
                        File baseDir = ((DirectoryClassSource) ce.getLocation()).getFile();
                        return checkName.getParent() == null && checkFile.getParent() != null && checkFile.getParentFile().equals(baseDir);
                    }
                    checkName = checkName.getParentFile();
                    checkFile = checkFile.getParentFile();
                } while (checkName.getName().equals(checkFile.getName()));
                return false;
            }
            return true;
        } catch (InvalidByteCodeException ibce) {
            return false;
        }
    }
}
