/*
 * Tree node for one method of a class file. It is shown and sorted by the method name plus a
 * readable argument list built from the method descriptor.
 */
package com.zendeno.frontend.classbrowser;

import com.zendeno.api.platform.util.SignatureParser;

import javax.swing.tree.DefaultMutableTreeNode;

import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MethodTreeNode extends DefaultMutableTreeNode implements Comparable {
    private MethodInfo methodInfo;
    private String signature;
    private String methodName;
    private String descriptor;

    public MethodTreeNode(MethodInfo methodInfo) {
        this.methodInfo = methodInfo;

        try {
            methodName = methodInfo.getName();
            descriptor = methodInfo.getDescriptor();
            // The argument part comes from SignatureParser applied to the JVM descriptor, so
            // overloads that differ in their parameters get different texts.
            signature = methodName + SignatureParser.getVerboseArguments(descriptor);
        } catch (InvalidByteCodeException e) {
            // All three fields share one fallback text, so a node for an unreadable method can
            // still be printed and sorted.
            signature = "invalid method";
            descriptor = "invalid method";
            methodName = "invalid method";
        }
    }

    @Override
    public String toString() {
        return signature;
    }

    public int compareSignature(MethodTreeNode otherNode) {
        return signature.compareTo(otherNode.signature);
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    public String getSignature() {
        return signature;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public int compareTo(Object other) {
        return this.compareSignature((MethodTreeNode) other);
    }

}
