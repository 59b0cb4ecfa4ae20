/*
 * Describes one method (id, name, signature, declaring class and a flag) through the
 * MethodDescriptor interface. It has two formats: the agent read stores only the declaring class
 * id, which resolve later turns into a ClassData, while writeTo and readFrom use a plain
 * DataOutput/DataInput of longs and UTF strings, look the class up at once and carry no flag.
 * Equality and hash depend on the id alone.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.model.NodeKind;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.MethodDescriptor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MethodInfo2 implements AgentSerializable, MethodDescriptor {
    private long id;
    private ClassData declaringClass;
    private String name;
    private String signature;
    /**
     * Set only by the agent read; readFrom leaves it unchanged.
     */
    private boolean flag;
    
    /**
     * Filled by the agent-format read and turned into declaringClass by resolve; until then
     * declaringClass stays null.
     */
    private transient long declaringClassId;

    public MethodInfo2() {}

    public MethodInfo2(String name) {
        this.name = name;
    }

    public MethodInfo2(long id, String name, String signature, ClassData declaringClass) {
        this.id = id;
        this.name = name;
        this.signature = signature;
        this.declaringClass = declaringClass;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getMethodName() {
        return name;
    }

    public boolean isCompilerGenerated() {
        // Decided by the name prefixes alone; a null name counts as not generated.
        return name != null && (name.startsWith("C1:") || name.startsWith("R1:"));
    }

    @Override
    public String getMethodSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MethodInfo2)) return false;

        final MethodInfo2 info = (MethodInfo2)o;

        // Only ids are compared, so two objects with the same id but different names or classes
        // are equal.
        if (id != info.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its halves, consistent with equals.
        return (int)(id ^ (id >>> 32));
    }

    @Override
    public ClassDescriptor getDeclaringClass() {
        return getClassData();
    }

    @Override
    public String getDescription() {
        // Without a known class the description is just the name and the verbose signature in
        // parentheses.
        String classPart = "";
        if (declaringClass != null) {
            classPart = declaringClass.getDescription() + ".";
        }
        return classPart + name + "(" + SignatureParser.getVerbose(signature) + ")";
    }

    public boolean isFlagged() {
        return flag;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(AgentDataInput in, int version) throws IOException {
        id = in.readId();
        declaringClassId = in.readId();
        // Interning lets repeated names and signatures share one string instance.
        name = in.readUTF().intern();
        signature = in.readUTF().intern();
        flag = in.readBoolean();
    }

    public ClassData getClassData() {
        return declaringClass;
    }

    public void setClassData(ClassData declaringClass) {
        this.declaringClass = declaringClass;
    }

    public void resolve(ClassLookup<ClassData> classes) {
        // Must follow read before class-dependent methods are used; until then getClassData
        // returns null and isUnrecorded and isFilteredStack return false.
        declaringClass = classes.get(declaringClassId);
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(id);
        // The declaring class must already be set; the flag is not written, and the field order
        // matches readFrom.
        out.writeLong(declaringClass.getClassId());
        out.writeUTF(name);
        out.writeUTF(signature);
    }

    public MethodInfo2 readFrom(DataInput in, ClassLookup<ClassData> classes) throws IOException {
        id = in.readLong();
        // The class is looked up immediately from the lookup passed in, so no resolve call is
        // needed after this format.
        declaringClass = classes.get(in.readLong());
        name = in.readUTF().intern();
        signature = in.readUTF().intern();
        return this;
    }

    public boolean isUnrecorded() {
        return declaringClass != null && declaringClass.getProvenance() == NodeKind.UNRECORDED;
    }

    public boolean isFilteredStack() {
        return declaringClass != null && declaringClass.getProvenance() == NodeKind.FILTERED_STACK;
    }
}
