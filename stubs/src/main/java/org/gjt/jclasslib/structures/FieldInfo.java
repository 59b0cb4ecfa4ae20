// Stand-in for the jclasslib library's FieldInfo (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

import java.io.DataInput;
import java.io.IOException;

/** One field_info structure of a class file. */
public class FieldInfo extends ClassMember {

    public FieldInfo(DataInput in, ClassFile classFile) throws InvalidByteCodeException, IOException {
        super(in, classFile);
    }
}
