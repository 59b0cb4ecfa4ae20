/*
 * Tree node for one method, labelled with the method name followed by the argument text that
 * SignatureParser derives from the descriptor. It is ordered by that label, so sorting a list of
 * these nodes sorts them by display text.
 */
package com.zendeno.frontend.classviewer;

import com.zendeno.api.platform.util.SignatureParser;

import javax.swing.tree.DefaultMutableTreeNode;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MethodNode extends DefaultMutableTreeNode implements Comparable {
    private MethodInfo methodInfo;
    private String displayName;
    private String name;
    private String descriptor;

    public MethodNode(MethodInfo methodInfo) {
        this.methodInfo = methodInfo;
        try {
            name = methodInfo.getName();
            descriptor = methodInfo.getDescriptor();
            displayName = name + SignatureParser.getVerboseArguments(descriptor);
        } catch (InvalidByteCodeException e) {
            // If the name or descriptor cannot be read, all three strings get the same
            // placeholder. That way no field is left null for toString, getName or sorting.
            displayName = "invalid method";
            descriptor = "invalid method";
            name = "invalid method";
        }
    }

    @Override
    public String toString() {
        return displayName;
    }

    public int compareDisplayName(MethodNode o) {
        return displayName.compareTo(o.displayName);
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast without a check, so comparing with anything other than a MethodNode
        // throws ClassCastException.
        return compareDisplayName((MethodNode) o);
    }
}
