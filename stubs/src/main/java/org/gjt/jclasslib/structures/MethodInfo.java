// Stand-in for the jclasslib library's MethodInfo (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

import java.io.DataInput;
import java.io.IOException;

/** One method_info structure of a class file. */
public class MethodInfo extends ClassMember {

    /**
     * A placeholder method belonging to no class file: it has no name or descriptor (reading them
     * throws InvalidByteCodeException), no flags and no attributes.
     */
    public MethodInfo() {
        this(new ClassFile());
    }

    /** A placeholder method of the given class file, without name, descriptor, flags or attributes. */
    public MethodInfo(ClassFile classFile) {
        super(classFile);
    }

    public MethodInfo(DataInput in, ClassFile classFile) throws InvalidByteCodeException, IOException {
        super(in, classFile);
    }
}
