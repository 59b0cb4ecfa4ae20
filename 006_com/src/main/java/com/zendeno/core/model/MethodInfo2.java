/*
 * Describes a method by id, name, signature and declaring class, and can be filled from two kinds
 * of input. The message path, read, stores only the declaring class id; resolveDeclaringClass must
 * later map it through a ClassLookup before getDeclaringClass returns a class from the stream. The
 * DataInput/DataOutput pair, writeTo and readFrom, stores the class id as a plain long and
 * resolves it during the read. Equality and hashing use the id alone.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.MethodDescriptor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MethodInfo2 implements Message, MethodDescriptor {

    /**
     * A shared instance built by the no-argument constructor, with every field left unset.
     */
    public static final MethodInfo2 EMPTY = new MethodInfo2();

    private Long id;
    private HeapClassData declaringClass;
    private String name;
    private String signature;

    /**
     * Holds the class id from read until resolveDeclaringClass maps it to a HeapClassData.
     */
    private transient long declaringClassId;

    public MethodInfo2() {
    }

    public MethodInfo2(String methodName) {
        name = methodName;
    }

    public MethodInfo2(Long id, String methodName, String methodSignature, HeapClassData declaringClass) {
        this.id = id;
        this.name = methodName;
        this.signature = methodSignature;
        this.declaringClass = declaringClass;
    }

    public Long getId() {
        return id;
    }

    @Override
    public String getMethodName() {
        return name;
    }

    @Override
    public String getMethodSignature() {
        return signature;
    }

    /**
     * Two instances are equal when their ids are equal, whatever their names, signatures or
     * classes.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MethodInfo2)) return false;
        return (((MethodInfo2)o).getId().equals(id));
    }

    /**
     * Hashes the id alone, to match equals. The id must be non-null here.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public ClassDescriptor getDeclaringClass() {
        return getDeclaringType();
    }

    /**
     * Builds the class description, a dot, the method name, then the verbose signature in
     * parentheses. Without a declaring class the class prefix and dot are left out.
     */
    @Override
    public String getDescription() {
        String className = "";
        if (declaringClass != null) {
            className = declaringClass.getDescription() + '.';
        }
        return className + name + "(" + SignatureParser.getVerbose(signature) + ")";
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void write(DataWriter out, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(DataReader in, int protocolVersion) throws IOException {
        id = in.readCompactLong();
        declaringClassId = in.readCompactLong();
        // Names and signatures are interned, so equal strings across many methods share one
        // instance.
        name = in.readUTF().intern();
        signature = in.readUTF().intern();
    }

    public HeapClassData getDeclaringType() {
        return declaringClass;
    }

    public void setDeclaringClass(HeapClassData classData) {
        declaringClass = classData;
    }

    /**
     * Call this after read. A constructed instance that was never read has declaringClassId 0, and
     * looks that id up.
     */
    public void resolveDeclaringClass(ClassLookup classNameMap) {
        declaringClass = (HeapClassData) classNameMap.lookup(declaringClassId);
    }

    /**
     * Writes the id and the declaring class id as full longs, then the name and signature.
     * declaringClass must be set. readFrom reads the same order.
     */
    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(id);
        out.writeLong(declaringClass.getClassId());
        out.writeUTF(name);
        out.writeUTF(signature);
    }

    /**
     * Counterpart of writeTo. It fills this instance in place and returns it, so the call can
     * follow construction directly.
     */
    public MethodInfo2 readFrom(DataInput in, ClassLookup classNameMap) throws IOException {
        id = in.readLong();
        declaringClass = (HeapClassData) classNameMap.lookup(in.readLong());
        name = in.readUTF().intern();
        signature = in.readUTF().intern();
        return this;
    }
}
