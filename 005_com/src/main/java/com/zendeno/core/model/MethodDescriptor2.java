/*
 * Describes one method by id, name, signature and declaring class, and renders it for display.
 * There are two read paths. readEntry takes the agent stream and keeps only the declaring class
 * id, so resolveClass must follow before classRef is set. readFrom takes the stored form that
 * writeTo produces and resolves the class at once through the lookup. Equality and hashing use the
 * method id only.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.MethodDescriptor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.snapshot.ClassDescLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A method descriptor
 *
 */
public class MethodDescriptor2 implements ObjectReadable, MethodDescriptor
{
    private long methodId;  // 该方法的标识符
    private ClassInfo classRef;        // 该方法所属类的引用
    private String methodName;        // 该方法的名字
    private String methodSignature;   // 该方法的方法签名
    private boolean truncated;         // 该方法是否被截取
    /**
     * Holds the class id between readEntry and resolveClass; writeTo does not write it.
     */
    private transient long declaringClassId;    // 该方法所属类的标识符


    public MethodDescriptor2()
    {
        // default ctor
    }


    public MethodDescriptor2(String methodName)
    {
        this.methodName = methodName;
    }


    public MethodDescriptor2(long methodId, String methodName, String methodSignature, ClassInfo classRef)
    {
        this.methodId = methodId;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.classRef = classRef;
    }

    public long getMethodId()
    {
        return methodId;
    }


    @Override
    public String getMethodName()
    {
        return methodName;
    }


    public boolean isJitCompiled()
    {
        return methodName != null && (methodName.startsWith("C1:") || methodName.startsWith("R1:"));
    }

    @Override
    public String getMethodSignature()
    {
        return methodSignature;
    }


    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    public void setMethodSignature(String methodSignature)
    {
        this.methodSignature = methodSignature;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof MethodDescriptor2))
            return false;

        MethodDescriptor2 that = (MethodDescriptor2)o;

        if (methodId != that.methodId)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the high and low 32 bits the same way Long.hashCode does, which keeps it
        // consistent with equals comparing methodId alone.
        return (int)(methodId ^ (methodId >>> 32));
    }


    @Override
    public ClassDescriptor getDeclaringClass()
    {
        return getClassRef();
    }


    @Override
    public String getDescription()
    {
        // With no class the result is name(signature). A class in truncated-trace mode gives the
        // bare name. Otherwise it is Class.name(signature), with the signature expanded by
        // SignatureParser.getVerbose.
        String classId = "";
        if (classRef != null) {
            if (classRef.getTraceMode() == NodeKind.TRUNCATED_TRACES) {
                return methodName;
            }
            classId = classRef.getDescription() + ".";
        }
        return classId + methodName + "(" + SignatureParser.getVerbose(methodSignature) + ")";
    }


    public boolean isTruncated()
    {
        return truncated;
    }


    @Override
    public String toString()
    {
        return methodName;
    }


    public void writeEntry(AgentDataOutput buffer, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }


    /*
     * AGENT SIDE
     */
    // 从 Agent 数据流中读取一个方法描述
    public void readEntry(DataReader input, int protocolVersion) throws IOException
    {
        methodId = input.readId();
        declaringClassId = input.readId();
        // Names and signatures are interned, so descriptors that share a string hold one instance
        // of it.
        methodName = input.readUTF().intern();
        methodSignature = input.readUTF().intern();
        truncated = input.readBoolean();
    }


    public ClassInfo getClassRef()
    {
        return classRef;
    }


    public String getClassName()
    {
        return classRef != null ? classRef.getDescription() : "";
    }


    public void setClassRef(ClassInfo classRef)
    {
        this.classRef = classRef;
    }


    public void resolveClass(ClassDescLookup register) {
        // Turns the id saved by readEntry into the class reference; call it after readEntry and
        // before anything reads classRef.
        classRef = register.getClassDesc(declaringClassId);
    }


    public void writeTo(DataOutput output) throws IOException
    {
        // classRef must be set, because its class id is written. truncated is not part of this
        // format, and the field order must stay in step with readFrom.
        output.writeLong(methodId);
        output.writeLong(classRef.getClassId());
        output.writeUTF(methodName);
        output.writeUTF(methodSignature);
    }


    public MethodDescriptor2 readFrom(DataInput dataInput, ClassDescLookup classDescLookup) throws IOException
    {
        methodId = dataInput.readLong();

        // The class id is resolved during the read rather than kept, unlike in readEntry.
        classRef = classDescLookup.getClassDesc(dataInput.readLong());

        methodName = dataInput.readUTF().intern();
        methodSignature = dataInput.readUTF().intern();
        return this;
    }


    public boolean isUnrecorded()
    {
        // Both trace-mode checks return false when no class is attached.
        return classRef != null && classRef.getTraceMode() == NodeKind.UNRECORDED;
    }

    public boolean isFilteredStack() {
        return classRef != null && classRef.getTraceMode() == NodeKind.FILTERED_STACK;
    }

}
