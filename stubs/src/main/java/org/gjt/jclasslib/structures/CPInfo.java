// Stand-in for the jclasslib library's CPInfo (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

/**
 * One constant-pool entry. The entries callers look up by type have their own classes
 * (ConstantClassInfo, ConstantNameAndTypeInfo); all others are read into one generic class.
 */
public abstract class CPInfo {

    private final ClassFile classFile;

    protected CPInfo(ClassFile classFile) {
        this.classFile = classFile;
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    /** The constant's tag from the class file, for example 7 for CONSTANT_Class. */
    public abstract int getTag();

    /** The tag's name from the JVM specification, for example "CONSTANT_Class_info". */
    public abstract String getTagVerbose();

    /**
     * The name the entry stands for: the text of a Utf8 or String entry, the internal name of a
     * class, module or package, the member name of a NameAndType entry, the value of a number.
     */
    public abstract String getName() throws InvalidByteCodeException;

    /** A one-line description for display, with the constant-pool indexes it refers to. */
    public abstract String getVerbose() throws InvalidByteCodeException;
}
