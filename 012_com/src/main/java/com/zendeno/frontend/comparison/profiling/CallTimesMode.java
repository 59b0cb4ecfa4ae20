/*
 * Enum-like type built on the retrotranslator Enum_ base, with two call-time modes. Each mode
 * carries a display text, returned by toString, and a short key used to look it up from settings.
 * The static block registers the constants with Enum_ for this class.
 */
package com.zendeno.frontend.comparison.profiling;

import com.zendeno.core.comm.message.ScopeOption;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class CallTimesMode extends Enum_<CallTimesMode> implements ScopeOption
{
    public static final CallTimesMode TOTAL_TIMES = new CallTimesMode( "TOTAL_TIMES", 0, "Total call times", "total" );
    public static final CallTimesMode AVERAGE_TIMES = new CallTimesMode( "AVERAGE_TIMES", 1, "Average call times", "average" );

    /**
     * Declared after both constants, so it already holds them when the static block below calls
     * values(). values() returns a clone, so callers never get this array itself.
     */
    private static final CallTimesMode[] VALUES = { TOTAL_TIMES, AVERAGE_TIMES };

    static
    {
        Enum_.setEnumConstants( CallTimesMode.class, values() );
    }

    /**
     * A null key yields TOTAL_TIMES as the default. A non-null key is matched exactly and
     * case-sensitively, and no match yields null, so callers must check for it. Example: "average"
     * gives AVERAGE_TIMES, "Average" gives null.
     */
    public static CallTimesMode fromKey( String key )
    {
        if ( key == null )
        {
            return TOTAL_TIMES;
        }

        for ( CallTimesMode mode : values() )
        {
            if ( mode.getKey().equals( key ) )
            {
                return mode;
            }
        }

        return null;
    }

    private String description;
    private String key;

    private CallTimesMode( String name, int ordinal, String description, String key ) {
        super( name, ordinal );
        this.description = description;
        this.key = key;
    }

    public String toString()
    {
        return description;
    }

    public String getKey()
    {
        return key;
    }

    public static final CallTimesMode[] values() {
        return (CallTimesMode[]) VALUES.clone();
    }

    public static CallTimesMode valueOf( String name ) {
        return (CallTimesMode) Enum_.valueOf( CallTimesMode.class, name );
    }
}
