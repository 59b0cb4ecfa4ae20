/*
 * Lists the session kinds as fixed constants on the Enum_ base class. Each carries a persistence
 * code, a display label returned by toString, and an icon loaded once at class initialization. The
 * static block registers the constant array with Enum_, which backs the name lookup in valueOf.
 */
package com.zendeno.frontend.sessiontypes;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.KeyedEnum;

import javax.swing.Icon;

/**
 * An enumeration to differentiate between different session types.
 */

public final class SessionType extends net.sf.retrotranslator.runtime.java.lang.Enum_<SessionType> implements KeyedEnum
{
    /**
     * Constructor arguments are name, ordinal, persistence code, label and icon file. Codes are
     * separate from ordinals, as WEBSTART has ordinal 4 but code "5".
     */
    public final static SessionType UNKNOWN            = new SessionType("UNKNOWN", 0, "", "unknown", null);
    public final static SessionType LOCAL              = new SessionType("LOCAL", 1, "1", "Local", "session_local_16.png");
    public final static SessionType REMOTE             = new SessionType("REMOTE", 2, "2", "Remote", "session_remote_16.png");
    public final static SessionType APPLET             = new SessionType("APPLET", 3, "3", "Applet",
        "session_applet_16.png");
    public final static SessionType WEBSTART           = new SessionType("WEBSTART", 4, "5", "Web Start",
        "session_webstart_16.png");

    private String label;
    private Icon icon;
    private String code;

    private SessionType(String string, int ordinal, String code, String label, String iconName)
    {
        super(string, ordinal);
        this.code = code;
        this.label = label;
        // A null icon name gives the spacer icon, so getIcon never returns null for UNKNOWN.
        if (iconName == null) this.icon = FrontendUtil.spacerIcon;
        else this.icon = FrontendUtil.loadImage(iconName);
    }

    /**
     * @return the icon for this session type
     */

    public Icon getIcon()
    {
        return icon;
    }

    /**
     * @return the unique identifier that is used to make the enum persistent
     */

    public String getCode()
    {
        return code;
    }

    /**
     * Must list the constants in ordinal order, and must be declared above the static block,
     * because static initializers run top to bottom and values() would otherwise clone a null
     * array.
     */
    private static final SessionType[] VALUES = new SessionType[] {
        UNKNOWN,
        LOCAL,
        REMOTE,
        APPLET,
        WEBSTART
    };

    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(SessionType.class, values());
    }

    /**
     * Returns a copy, so callers cannot reorder or replace entries in the shared array.
     */
    public static final SessionType[] values() { return (SessionType[]) VALUES.clone(); }

    public static SessionType valueOf(String s)
    {
        // Looks up by the name given to the constructor, such as "WEBSTART", not by code or label.
        return (SessionType) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(SessionType.class, s);
    }

    public SessionType[] getValues() { return VALUES.clone(); }

    public net.sf.retrotranslator.runtime.java.lang.Enum_[] getEnumValues() { return getValues(); }

    /**
     * @return a label that can be displayed in the user interface
     */

    public String toString()
    {
        // Example: WEBSTART displays as "Web Start", while the name used by valueOf stays
        // "WEBSTART".
        return label;
    }

}
