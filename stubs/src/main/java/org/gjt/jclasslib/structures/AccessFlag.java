// Stand-in for the jclasslib library's AccessFlag (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

/**
 * The access flags the callers test, with their values from the JVM specification (table 4.1-B,
 * 4.5-A and 4.6-A). BRIDGE shares its bit with ACC_VOLATILE, as in the class-file format.
 */
public enum AccessFlag {
    PUBLIC(0x0001),
    BRIDGE(0x0040),
    NATIVE(0x0100),
    INTERFACE(0x0200),
    ABSTRACT(0x0400),
    SYNTHETIC(0x1000);

    private final int flag;

    AccessFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    /** True when this flag's bit is set in the given access flags. */
    public boolean isSet(int accessFlags) {
        return (accessFlags & flag) != 0;
    }
}
