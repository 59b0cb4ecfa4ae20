/*
 * Tree node that holds a parsed class file and shows its short class name. The name is worked out
 * once, in the constructor, by cutting the internal name after its last slash.
 */
package com.zendeno.frontend.classviewer;

import javax.swing.tree.DefaultMutableTreeNode;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassNode extends DefaultMutableTreeNode {
    private ClassFile classFile;
    private String simpleName;

    public ClassNode(ClassFile classFile) {
        this.classFile = classFile;
        try {
            simpleName = classFile.getThisClassName();
            // For example "a/b/Outer$Inner" becomes "Outer$Inner". A name with no slash is kept
            // whole.
            int lastSlash = simpleName.lastIndexOf('/');
            if (lastSlash >= 0) {
                simpleName = simpleName.substring(lastSlash + 1);
            }
        } catch (InvalidByteCodeException e) {
            simpleName = "<Error>";
        }
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    @Override
    public String toString() {
        return simpleName;
    }
}
