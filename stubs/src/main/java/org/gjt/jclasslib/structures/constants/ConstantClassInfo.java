// Stand-in for the jclasslib library's ConstantClassInfo (not served): only the members this project calls.
package org.gjt.jclasslib.structures.constants;

import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/** A CONSTANT_Class_info entry: the index of the Utf8 entry that holds the class's internal name. */
public class ConstantClassInfo extends CPInfo {

    public static final int TAG = 7;

    private final int nameIndex;

    public ConstantClassInfo(ClassFile classFile, int nameIndex) {
        super(classFile);
        this.nameIndex = nameIndex;
    }

    public int getNameIndex() {
        return nameIndex;
    }

    @Override
    public int getTag() {
        return TAG;
    }

    @Override
    public String getTagVerbose() {
        return "CONSTANT_Class_info";
    }

    /** The internal name, with slashes, for example "java/lang/String". */
    @Override
    public String getName() throws InvalidByteCodeException {
        return getClassFile().getConstantPoolUtf8Entry(nameIndex);
    }

    @Override
    public String getVerbose() throws InvalidByteCodeException {
        return "#" + nameIndex + " <" + getName() + ">";
    }
}
