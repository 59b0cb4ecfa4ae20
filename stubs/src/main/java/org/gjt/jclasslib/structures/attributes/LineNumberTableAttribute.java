// Stand-in for the jclasslib library's LineNumberTableAttribute (not served): only the members this project calls.
package org.gjt.jclasslib.structures.attributes;

import java.io.DataInput;
import java.io.IOException;

import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.ClassFile;

/** A Code attribute's LineNumberTable: which bytecode offsets belong to which source lines. */
public class LineNumberTableAttribute extends AttributeInfo {

    private final LineNumberTableEntry[] lineNumberTable;

    public LineNumberTableAttribute(ClassFile classFile, int nameIndex, byte[] info, DataInput in) throws IOException {
        super(classFile, nameIndex, info);
        lineNumberTable = new LineNumberTableEntry[in.readUnsignedShort()];
        for (int i = 0; i < lineNumberTable.length; i++) {
            lineNumberTable[i] = new LineNumberTableEntry(in.readUnsignedShort(), in.readUnsignedShort());
        }
    }

    public LineNumberTableEntry[] getLineNumberTable() {
        return lineNumberTable;
    }
}
