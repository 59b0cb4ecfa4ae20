// Stand-in for the jclasslib library's ClassMember (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

import java.io.DataInput;
import java.io.IOException;

/** A field_info or method_info structure: access flags, name, descriptor and attributes. */
public abstract class ClassMember implements AttributeContainer {

    private final ClassFile classFile;
    private final int accessFlags;
    private final int nameIndex;
    private final int descriptorIndex;
    private final AttributeInfo[] attributes;

    /** A member with no name, descriptor, flags or attributes, for callers that need a placeholder. */
    protected ClassMember(ClassFile classFile) {
        this.classFile = classFile;
        this.accessFlags = 0;
        this.nameIndex = 0;
        this.descriptorIndex = 0;
        this.attributes = new AttributeInfo[0];
    }

    protected ClassMember(DataInput in, ClassFile classFile) throws InvalidByteCodeException, IOException {
        this.classFile = classFile;
        this.accessFlags = in.readUnsignedShort();
        this.nameIndex = in.readUnsignedShort();
        this.descriptorIndex = in.readUnsignedShort();
        this.attributes = AttributeInfo.readAttributes(in, classFile);
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public int getNameIndex() {
        return nameIndex;
    }

    public int getDescriptorIndex() {
        return descriptorIndex;
    }

    /** The member's name, for example "main" or "<init>". */
    public String getName() throws InvalidByteCodeException {
        return classFile.getConstantPoolUtf8Entry(nameIndex);
    }

    /** The member's descriptor, for example "([Ljava/lang/String;)V". */
    public String getDescriptor() throws InvalidByteCodeException {
        return classFile.getConstantPoolUtf8Entry(descriptorIndex);
    }

    @Override
    public AttributeInfo[] getAttributes() {
        return attributes;
    }
}
