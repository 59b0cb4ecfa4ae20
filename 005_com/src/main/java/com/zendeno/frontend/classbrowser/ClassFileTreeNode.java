/*
 * Tree node that wraps a jclasslib ClassFile and shows its simple class name as its text.
 */
package com.zendeno.frontend.classbrowser;

import javax.swing.tree.DefaultMutableTreeNode;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassFileTreeNode extends DefaultMutableTreeNode {
    private ClassFile classFile;
    private String displayName;

    public ClassFileTreeNode(ClassFile classFile) {
        this.classFile = classFile;

        // The internal class name uses slashes, so only the text after the last slash is kept:
        // "java/lang/String" becomes "String". A name without a slash stays whole, and unreadable
        // bytecode shows "<Error>".
        try {
            displayName = classFile.getThisClassName();
            int lastSlashPos = displayName.lastIndexOf('/');
            if (lastSlashPos >= 0) {
                displayName = displayName.substring(lastSlashPos + 1);
            }
        } catch (InvalidByteCodeException e) {
            displayName = "<Error>";
        }
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    @Override
    public String toString() {
        return displayName;
    }

}
