/*
 * Lists the two Web Start variants as constants on the Enum_ base class, each with a persistence
 * code and a display label returned by toString. The static block registers the constant array so
 * valueOf can resolve names, and values() and getValues hand out copies of that array.
 */
package com.zendeno.frontend.sessiontypes;

import com.app.core.KeyedEnum;

public final class WebStartVersion extends net.sf.retrotranslator.runtime.java.lang.Enum_<WebStartVersion> implements KeyedEnum
{
    /**
     * The name given to the base class is "VER_12", not the field name VERSION_1_2, and that name
     * is what valueOf matches.
     */
    public final static WebStartVersion VERSION_1_2                         = new WebStartVersion("VER_12", 0, "1",
        "Web Start 1.2");
    /**
     * Likewise registered as "VER_14_AND_HIGHER", with code "2".
     */
    public final static WebStartVersion VERSION_1_4_AND_HIGHER            = new WebStartVersion("VER_14_AND_HIGHER", 1,
        "2", "bundled with JRE >= 1.4.2");

    private String label;
    private String code;

    private WebStartVersion(String string, int ordinal, String code, String label)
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
     * Must stay above the static block, because the registration call clones this array and it
     * would still be null if declared later.
     */
    private static  final WebStartVersion[] VALUES = new WebStartVersion[] { VERSION_1_2, VERSION_1_4_AND_HIGHER };

    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(WebStartVersion.class, values());
    }

    public static final WebStartVersion[] values() { return (WebStartVersion[]) VALUES.clone(); }

    public static WebStartVersion valueOf(String s)
    {
        // Example: valueOf("VER_12") finds VERSION_1_2, while "VERSION_1_2" does not match any
        // registered name.
        return (WebStartVersion) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(WebStartVersion.class, s);
    }

    public WebStartVersion[] getValues() { return VALUES.clone(); }

    public net.sf.retrotranslator.runtime.java.lang.Enum_[] getEnumValues() { return getValues(); }

    /**
     * @return a label that can be displayed in the user interface
     */

    public String toString()
    {
        return label;
    }

}
