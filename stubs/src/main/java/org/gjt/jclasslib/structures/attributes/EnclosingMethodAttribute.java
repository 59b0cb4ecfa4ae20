// Stand-in for the jclasslib library's EnclosingMethodAttribute (not served): only the members this project calls.
package org.gjt.jclasslib.structures.attributes;

import java.io.DataInput;
import java.io.IOException;

import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.ClassFile;

/** A local or anonymous class's EnclosingMethod attribute. */
public class EnclosingMethodAttribute extends AttributeInfo {

    private final int classInfoIndex;
    private final int methodInfoIndex;

    public EnclosingMethodAttribute(ClassFile classFile, int nameIndex, byte[] info, DataInput in) throws IOException {
        super(classFile, nameIndex, info);
        classInfoIndex = in.readUnsignedShort();
        methodInfoIndex = in.readUnsignedShort();
    }

    /** The CONSTANT_Class entry of the enclosing class. */
    public int getClassInfoIndex() {
        return classInfoIndex;
    }

    /** The CONSTANT_NameAndType entry of the enclosing method; 0 outside a method (an initializer). */
    public int getMethodInfoIndex() {
        return methodInfoIndex;
    }
}
