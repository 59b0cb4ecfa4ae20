// Stand-in for the jclasslib library's CodeAttribute (not served): only the members this project calls.
package org.gjt.jclasslib.structures.attributes;

import java.io.DataInput;
import java.io.IOException;

import org.gjt.jclasslib.structures.AttributeContainer;
import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * A method's Code attribute: stack and local sizes, the bytecode, the exception table (kept as
 * its raw eight-byte rows) and the nested attributes such as LineNumberTable.
 */
public class CodeAttribute extends AttributeInfo implements AttributeContainer {

    private final int maxStack;
    private final int maxLocals;
    private final byte[] code;
    private final int exceptionTableLength;
    private final AttributeInfo[] attributes;

    public CodeAttribute(ClassFile classFile, int nameIndex, byte[] info, DataInput in)
            throws InvalidByteCodeException, IOException {
        super(classFile, nameIndex, info);
        maxStack = in.readUnsignedShort();
        maxLocals = in.readUnsignedShort();
        long codeLength = in.readInt() & 0xFFFFFFFFL;
        if (codeLength > info.length) {
            throw new InvalidByteCodeException("code length " + codeLength + " exceeds the Code attribute");
        }
        code = new byte[(int) codeLength];
        in.readFully(code);
        exceptionTableLength = in.readUnsignedShort();
        in.skipBytes(exceptionTableLength * 8);
        attributes = AttributeInfo.readAttributes(in, classFile);
    }

    public int getMaxStack() {
        return maxStack;
    }

    public int getMaxLocals() {
        return maxLocals;
    }

    /** The method's bytecode. */
    public byte[] getCode() {
        return code;
    }

    public int getExceptionTableLength() {
        return exceptionTableLength;
    }

    @Override
    public AttributeInfo[] getAttributes() {
        return attributes;
    }
}
