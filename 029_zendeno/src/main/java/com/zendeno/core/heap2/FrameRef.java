package com.zendeno.core.heap2;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.api.platform.descriptors.MethodDescriptor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.data.ClassRegistry;

import java.io.IOException;

/**
 * A method descriptor of the method registry: id, name, signature and declaring class. Read from the
 * agent, the class is only known by id until resolve looks it up in the class registry.
 */
public class FrameRef implements ProfileSerializable, MethodDescriptor {

    private long id;
    private long classId;
    private String methodName;
    private String methodSignature;
    private boolean truncated;
    private ClassRecord containingClass;

    public FrameRef() {
    }

    public FrameRef(long id, String methodName, String methodSignature, ClassRecord containingClass) {
        this.id = id;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.containingClass = containingClass;
        if (containingClass != null) {
            this.classId = containingClass.getClassId();
        }
    }

    public long getId() {
        return id;
    }

    public long getMethodId() {
        return id;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setMethodSignature(String methodSignature) {
        this.methodSignature = methodSignature;
    }

    public boolean hasMethodName() {
        return methodName != null;
    }

    @Override
    public String getMethodSignature() {
        return methodSignature;
    }

    /**
     * Methods of payload classes are named by their execution site: "C1:" for a local and "R1:"
     * for a remote call site (see ExecutionSiteDescriptor.parse).
     */
    public boolean isPayloadMethod() {
        return methodName != null && (methodName.startsWith("C1:") || methodName.startsWith("R1:"));
    }

    public long getClassId() {
        return classId;
    }

    public ClassRecord getContainingClass() {
        return containingClass;
    }

    @Override
    public ClassRecord getDeclaringClass() {
        return containingClass;
    }

    public ClassRecord getClassDesc() {
        return containingClass;
    }

    public ClassRecord getType() {
        return containingClass;
    }

    public FrameIndex getFrameIndex() {
        return containingClass;
    }

    public String getClassName() {
        return containingClass != null ? containingClass.getClassName() : "";
    }

    /**
     * Methods of a class in truncated trace mode show the bare name. Without a class, the name is
     * shown with its verbose signature and no class prefix.
     */
    @Override
    public String getDescription() {
        String prefix = "";
        if (containingClass != null) {
            if (containingClass.getCumulationMode() == FrameType.TRUNCATED_TRACES) {
                return methodName;
            }
            prefix = containingClass.getDescription() + ".";
        }
        return prefix + methodName + "(" + SignatureParser.getVerbose(methodSignature) + ")";
    }

    /**
     * Looks the declaring class up by its id; an unknown id leaves it null.
     */
    public void resolve(ClassRegistry classRegistry) {
        containingClass = classRegistry.getClassDesc(classId);
    }

    /**
     * Identity is the method id alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FrameRef)) {
            return false;
        }
        return id == ((FrameRef) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return methodName;
    }

    /**
     * Layout: method id, class id, name, signature, truncated flag. The names are interned, since
     * many descriptors share them.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        id = in.readId();
        classId = in.readId();
        methodName = in.readUTF().intern();
        methodSignature = in.readUTF().intern();
        truncated = in.readBoolean();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeId(id);
        out.writeId(classId);
        out.writeUTF(methodName);
        out.writeUTF(methodSignature);
        out.writeBoolean(truncated);
    }
}
