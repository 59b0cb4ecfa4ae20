/*
 * Holds one method's id, name and JVM signature, plus its declaring class as a ClassInfo. Reading
 * is two-phase: readFrom stores only the declaring class's numeric id, and linkDeclaringClass must
 * be called afterwards with the map of loaded classes to resolve it. Identity rests on the id
 * alone, for both equality and hashing. Writing is not supported.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.MethodDescriptor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * All the information about a method.
 */

public class MethodRef implements Streamable, MethodDescriptor {

    /**
     * Shared instance with every field unset.
     */
    public static final MethodRef EMPTY = new MethodRef();

    private Long                id;
    private ClassInfo           declaringClass;
    private String              methodName;
    private String              methodSignature;   // descriptor

    // This member variable is set during read, and used in the linkDeclaringClass method.
    private transient long declaringClassId;


////

    public Long getId() {
        return id;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MethodRef)) {
            return false;
        }
        MethodRef other = (MethodRef) obj;
        // Two refs are equal only when their ids match; name, signature and class are ignored.
        return other.getId().equals(id);
    }

    public int hashCode() {
        // Follows equals by hashing the id alone.
        return id.hashCode();
    }

    public ClassDescriptor getDeclaringClass() {
        return getDeclaringClassInfo();
    }

    public String getDescription() {
        String declaringClassName = "";
        // Without a linked class the description is just the method name and verbose parameter
        // text, with no class prefix.
        if (declaringClass != null)
            declaringClassName = declaringClass.getDescription() + ".";
        return declaringClassName + methodName + "(" + SignatureParser.getVerbose(methodSignature) + ")";
    }

    public String toString() {
        return methodName;
    }

////

    public void writeTo(DataWriter dw) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataReader in) throws IOException {
        id                  = _Long.valueOf(in.readId());
        declaringClassId    = in.readId();
        // Interning lets many refs with the same name or signature share one String instance.
        methodName          = in.readUTF().intern();
        methodSignature     = in.readUTF().intern();
    }

////

    public ClassInfo getDeclaringClassInfo() {
        return declaringClass;
    }

    public void setDeclaringClass(ClassInfo declaringClassInfo) {
        this.declaringClass = declaringClassInfo;
    }

    public void linkDeclaringClass(Map<Long, ClassInfo> loadedClasses) {
        // Sets the class to null when the id is missing from the map.
        declaringClass = loadedClasses.get(_Long.valueOf(declaringClassId));
    }
}
