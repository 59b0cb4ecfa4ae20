/*
 * Describes a method read from a profiling stream: descriptor id, declaring class id, name and
 * signature. The declaring class is linked in a second step, either through resolveDeclaringClass
 * with a class index or through setDeclaringClass. Until then getDeclaringClass returns null and
 * getDescription leaves out the class prefix. Equality and hashing use only the descriptor id.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.MethodDescriptor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.util.collections.index.HeapIndex;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * Represents method information from a profiling session.
 */
public class MethodInfo implements Streamable, MethodDescriptor {
    /**
     * All fields stay null, including the descriptor id that hashCode dereferences.
     */
    public static final MethodInfo EMPTY_METHOD = new MethodInfo();

    private Long descriptorId;
    private ClassData declaringClass;
    private String methodName;
    private String methodSignature;

    /**
     * Id of the declaring class as read; the declaring class itself
     * is resolved later.
     */
    private transient long declaringClassId;

    public Long getDescriptorId() { return descriptorId; }
    public String getMethodName() { return methodName; }
    public String getMethodSignature() { return methodSignature; }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof MethodInfo)) {
            return false;
        }
        // Only ids are compared; the other object's id must be non-null.
        return ((MethodInfo)o).getDescriptorId().equals(descriptorId);
    }

    public int hashCode() {
        return descriptorId.hashCode();
    }

    public ClassDescriptor getDeclaringClass() {
        return getClassInfo();
    }

    public String getDescription() {
        // Gives the class description, a dot, the method name and the verbose parameter form from
        // SignatureParser in parentheses, or just the method and parameters when no class is
        // linked.
        String classPath = "";
        if (declaringClass != null) {
            classPath = declaringClass.getDescription() + ".";
        }
        return classPath + methodName + "(" +
            SignatureParser.getVerbose(methodSignature) + ")";
    }

    public String toString() {
        return methodName;
    }

    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataReader in) throws IOException {
        descriptorId = _Long.valueOf(in.readId());
        declaringClassId = in.readId();
        // Interned so that repeated names and signatures share one String instance.
        methodName = in.readUTF().intern();
        methodSignature = in.readUTF().intern();
    }

    public ClassData getClassInfo() {
        return declaringClass;
    }

    public void setDeclaringClass(ClassData cl) {
        this.declaringClass = cl;
    }

    public void resolveDeclaringClass(HeapIndex<ClassData> classIndex) {
        // Uses the id stored by readFrom, so it must run after reading.
        declaringClass = classIndex.get(declaringClassId);
    }
}
