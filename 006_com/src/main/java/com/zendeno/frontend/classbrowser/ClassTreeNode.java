/*
 * Tree node for one class file, labeled with the class's simple name.
 */
package com.zendeno.frontend.classbrowser;

import javax.swing.tree.DefaultMutableTreeNode;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassTreeNode extends DefaultMutableTreeNode {

    private ClassFile classFile;
    private String name;

    public ClassTreeNode(ClassFile classFile) {
        this.classFile = classFile;
        try {
            int start;
            name = classFile.getThisClassName();
            // Strips the package from the internal name, so java/lang/String becomes String. A
            // name without a slash is kept whole, and unreadable bytecode shows as <Error>.
            start = name.lastIndexOf('/');
            if (start >= 0) {
                name = name.substring(start+1);
            }
        } catch (InvalidByteCodeException e) {
            name = "<Error>";
        }
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    public String toString() {
        return name;
    }
}
