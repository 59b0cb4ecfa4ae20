/*
 * Tree node for one method, labeled with the method's name followed by its argument list, which is
 * rendered from the descriptor. Nodes are ordered by that label.
 */
package com.zendeno.frontend.classbrowser;

import com.zendeno.api.platform.util.SignatureParser;

import javax.swing.tree.DefaultMutableTreeNode;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MethodTreeNode extends DefaultMutableTreeNode implements Comparable {

    private MethodInfo methodInfo;

    private String displayName;
    private String methodName;
    private String descriptor;

    public MethodTreeNode(MethodInfo methodInfo) {
        this.methodInfo = methodInfo;
        try {
            methodName = methodInfo.getName();
            descriptor = methodInfo.getDescriptor();
            // The label combines the raw name with SignatureParser's readable argument text, so
            // overloads differ only in that part.
            displayName = methodName + SignatureParser.getVerboseArguments(descriptor);
        } catch (InvalidByteCodeException e) {
            // All three strings get the same placeholder, so toString, sorting and the name and
            // descriptor getters never return null.
            displayName = "invalid method";
            descriptor = "invalid method";
            methodName = "invalid method";
        }
    }

    public String toString() {
        return displayName;
    }

    public int compareByName(MethodTreeNode otherNode) {
        return displayName.compareTo(otherNode.displayName);
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    // Implementation of java.lang.Comparable

    public int compareTo(Object other) {
        // Sorting is by display name. Comparing with anything other than a MethodTreeNode throws
        // ClassCastException.
        return compareByName((MethodTreeNode)other);
    }
}
