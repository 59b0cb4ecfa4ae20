// Stand-in for the jclasslib library's InnerClassesAttribute (not served): only the members this project calls.
package org.gjt.jclasslib.structures.attributes;

import java.io.DataInput;
import java.io.IOException;

import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.ClassFile;

/** A class's InnerClasses attribute: every nested class it declares or refers to. */
public class InnerClassesAttribute extends AttributeInfo {

    private final InnerClassesEntry[] classes;

    public InnerClassesAttribute(ClassFile classFile, int nameIndex, byte[] info, DataInput in) throws IOException {
        super(classFile, nameIndex, info);
        classes = new InnerClassesEntry[in.readUnsignedShort()];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = new InnerClassesEntry(in.readUnsignedShort(), in.readUnsignedShort(),
                    in.readUnsignedShort(), in.readUnsignedShort());
        }
    }

    public InnerClassesEntry[] getClasses() {
        return classes;
    }
}
