// Stand-in for the jclasslib library's SourceFileAttribute (not served): only the members this project calls.
package org.gjt.jclasslib.structures.attributes;

import java.io.DataInput;
import java.io.IOException;

import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.ClassFile;

/** A class's SourceFile attribute: the index of the Utf8 entry naming the source file. */
public class SourceFileAttribute extends AttributeInfo {

    private final int sourceFileIndex;

    public SourceFileAttribute(ClassFile classFile, int nameIndex, byte[] info, DataInput in) throws IOException {
        super(classFile, nameIndex, info);
        sourceFileIndex = in.readUnsignedShort();
    }

    public int getSourceFileIndex() {
        return sourceFileIndex;
    }

    /** The same index under the spelling older callers use. */
    public int getSourcefileIndex() {
        return sourceFileIndex;
    }
}
