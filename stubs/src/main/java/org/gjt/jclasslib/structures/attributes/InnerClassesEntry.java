// Stand-in for the jclasslib library's InnerClassesEntry (not served): only the members this project calls.
package org.gjt.jclasslib.structures.attributes;

/** One row of an InnerClasses attribute. Indexes are 0 where the format allows "none". */
public class InnerClassesEntry {

    private final int innerClassInfoIndex;
    private final int outerClassInfoIndex;
    private final int innerNameIndex;
    private final int innerClassAccessFlags;

    public InnerClassesEntry(int innerClassInfoIndex, int outerClassInfoIndex, int innerNameIndex,
                             int innerClassAccessFlags) {
        this.innerClassInfoIndex = innerClassInfoIndex;
        this.outerClassInfoIndex = outerClassInfoIndex;
        this.innerNameIndex = innerNameIndex;
        this.innerClassAccessFlags = innerClassAccessFlags;
    }

    /** The CONSTANT_Class entry of the nested class. */
    public int getInnerClassInfoIndex() {
        return innerClassInfoIndex;
    }

    /** The CONSTANT_Class entry of the class that declares it; 0 for local and anonymous classes. */
    public int getOuterClassInfoIndex() {
        return outerClassInfoIndex;
    }

    /** The Utf8 entry of its simple name; 0 for anonymous classes. */
    public int getInnerNameIndex() {
        return innerNameIndex;
    }

    public int getInnerClassAccessFlags() {
        return innerClassAccessFlags;
    }
}
