// Stand-in for the jclasslib library's AttributeInfo (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.gjt.jclasslib.structures.attributes.EnclosingMethodAttribute;
import org.gjt.jclasslib.structures.attributes.InnerClassesAttribute;
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute;
import org.gjt.jclasslib.structures.attributes.ModuleAttribute;
import org.gjt.jclasslib.structures.attributes.SourceFileAttribute;

/**
 * One attribute_info structure. Attributes whose name has a subclass here (Code, SourceFile,
 * LineNumberTable, InnerClasses, EnclosingMethod, Module) are parsed into it; any other attribute
 * is kept as this class with its raw bytes.
 */
public class AttributeInfo {

    private final ClassFile classFile;
    private final int attributeNameIndex;
    private final byte[] info;

    protected AttributeInfo(ClassFile classFile, int attributeNameIndex, byte[] info) {
        this.classFile = classFile;
        this.attributeNameIndex = attributeNameIndex;
        this.info = info;
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    public int getAttributeNameIndex() {
        return attributeNameIndex;
    }

    /** The attribute's name from the constant pool, for example "Code". */
    public String getName() throws InvalidByteCodeException {
        return classFile.getConstantPoolUtf8Entry(attributeNameIndex);
    }

    /** The attribute's length in bytes, without the six-byte header. */
    public int getAttributeLength() {
        return info.length;
    }

    /** The attribute's body as it stands in the class file. */
    public byte[] getInfo() {
        return info.clone();
    }

    /** Reads attributes_count and then that many attributes. */
    public static AttributeInfo[] readAttributes(DataInput in, ClassFile classFile)
            throws InvalidByteCodeException, IOException {
        int count = in.readUnsignedShort();
        AttributeInfo[] attributes = new AttributeInfo[count];
        for (int i = 0; i < count; i++) {
            attributes[i] = read(in, classFile);
        }
        return attributes;
    }

    /** Reads one attribute: its name index, its length and its body. */
    public static AttributeInfo read(DataInput in, ClassFile classFile)
            throws InvalidByteCodeException, IOException {
        int nameIndex = in.readUnsignedShort();
        long length = in.readInt() & 0xFFFFFFFFL;
        if (length > Integer.MAX_VALUE - 8) {
            throw new InvalidByteCodeException("attribute too long: " + length);
        }
        byte[] info = new byte[(int) length];
        in.readFully(info);
        String name = classFile.getConstantPoolUtf8Entry(nameIndex);

        DataInputStream body = new DataInputStream(new ByteArrayInputStream(info));
        AttributeInfo attribute;
        switch (name) {
            case "Code" -> attribute = new CodeAttribute(classFile, nameIndex, info, body);
            case "SourceFile" -> attribute = new SourceFileAttribute(classFile, nameIndex, info, body);
            case "LineNumberTable" -> attribute = new LineNumberTableAttribute(classFile, nameIndex, info, body);
            case "InnerClasses" -> attribute = new InnerClassesAttribute(classFile, nameIndex, info, body);
            case "EnclosingMethod" -> attribute = new EnclosingMethodAttribute(classFile, nameIndex, info, body);
            case "Module" -> {
                // Only the module's name is read; the rest of the body stays in the raw bytes.
                return new ModuleAttribute(classFile, nameIndex, info, body);
            }
            default -> {
                return new AttributeInfo(classFile, nameIndex, info);
            }
        }
        if (body.available() != 0) {
            throw new InvalidByteCodeException(name + " attribute has " + body.available()
                    + " bytes more than its content");
        }
        return attribute;
    }
}
