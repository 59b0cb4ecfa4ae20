/*
 * Lists the synchronization modes as three constants on the Enum_ base class, each with a
 * persistence code from getCode and a display label from toString. The static block registers the
 * constant array so that valueOf can find constants by name.
 */
package com.zendeno.frontend.sessiontypes;

import com.app.core.KeyedEnum;

public final class SyncMode extends net.sf.retrotranslator.runtime.java.lang.Enum_<SyncMode> implements KeyedEnum
{
    /**
     * Codes "1" to "3" are separate from the ordinals 0 to 2 and are the values meant for
     * persistence.
     */
    public final static SyncMode MANUAL                = new SyncMode("MANUAL", 0, "1", "manual synchronization");
    public final static SyncMode COPY                 = new SyncMode("COPY", 1, "2", "copy to directory");
    public final static SyncMode COMMAND              = new SyncMode("COMMAND", 2, "3", "execute command");

    private String label;
    private String code;

    private SyncMode(String string, int ordinal, String code, String label)
    {
        super(string, ordinal);
        this.code = code;
        this.label = label;
    }

    /**
     * @return the unique identifier that is used to make the enum persistent
     */

    public String getCode()
    {
        return code;
    }

    /**
     * Declared above the static block so that values() can clone it during registration; the order
     * must match the ordinals.
     */
    private static final SyncMode[] VALUES = new SyncMode[] { MANUAL, COPY, COMMAND };

    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(SyncMode.class, values());
    }

    public static final SyncMode[] values() { return (SyncMode[]) VALUES.clone(); }

    public static SyncMode valueOf(String s)
    {
        // Looks up by constructor name such as "COPY", not by code or label.
        return (SyncMode) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(SyncMode.class, s);
    }

    public SyncMode[] getValues() { return VALUES.clone(); }

    public net.sf.retrotranslator.runtime.java.lang.Enum_[] getEnumValues() { return getValues(); }

    /**
     * @return a label that can be displayed in the user interface
     */

    public String toString()
    {
        // For example, COMMAND displays as "execute command".
        return label;
    }

}
