// Stand-in for the jclasslib library's ConstantNameAndTypeInfo (not served): only the members this project calls.
package org.gjt.jclasslib.structures.constants;

import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/** A CONSTANT_NameAndType_info entry: a member's name and descriptor. */
public class ConstantNameAndTypeInfo extends CPInfo {

    public static final int TAG = 12;

    private final int nameIndex;
    private final int descriptorIndex;

    public ConstantNameAndTypeInfo(ClassFile classFile, int nameIndex, int descriptorIndex) {
        super(classFile);
        this.nameIndex = nameIndex;
        this.descriptorIndex = descriptorIndex;
    }

    public int getNameIndex() {
        return nameIndex;
    }

    public int getDescriptorIndex() {
        return descriptorIndex;
    }

    @Override
    public int getTag() {
        return TAG;
    }

    @Override
    public String getTagVerbose() {
        return "CONSTANT_NameAndType_info";
    }

    /** The member's name, for example "toString". */
    @Override
    public String getName() throws InvalidByteCodeException {
        return getClassFile().getConstantPoolUtf8Entry(nameIndex);
    }

    /** The member's descriptor, for example "()Ljava/lang/String;". */
    public String getDescriptor() throws InvalidByteCodeException {
        return getClassFile().getConstantPoolUtf8Entry(descriptorIndex);
    }

    @Override
    public String getVerbose() throws InvalidByteCodeException {
        return "name #" + nameIndex + ", descriptor #" + descriptorIndex
                + " <" + getName() + " " + getDescriptor() + ">";
    }
}
