// Stand-in for the jclasslib library's ModuleAttribute (not served): only the members this project calls.
package org.gjt.jclasslib.structures.attributes;

import java.io.DataInput;
import java.io.IOException;

import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.ClassFile;

/**
 * The Module attribute of a module-info class. Only the module's name, its first field, is read;
 * requires, exports, opens, uses and provides stay in the raw bytes.
 */
public class ModuleAttribute extends AttributeInfo {

    private final int moduleNameIndex;
    private final int moduleFlags;

    public ModuleAttribute(ClassFile classFile, int nameIndex, byte[] info, DataInput in) throws IOException {
        super(classFile, nameIndex, info);
        moduleNameIndex = in.readUnsignedShort();
        moduleFlags = in.readUnsignedShort();
    }

    /** The CONSTANT_Module entry with the module's name. */
    public int getModuleNameIndex() {
        return moduleNameIndex;
    }

    public int getModuleFlags() {
        return moduleFlags;
    }
}
