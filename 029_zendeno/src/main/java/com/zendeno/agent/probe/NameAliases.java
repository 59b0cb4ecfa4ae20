package com.zendeno.agent.probe;

import java.util.HashMap;
import java.util.Map;

public class NameAliases
{
    /**
     * A plain HashMap with no synchronization; a later addAlias for the same original overwrites
     * the earlier one.
     */
    private static Map<String,String> aliases=new HashMap<>();

    /**
     * Returns the alias registered for the given name, the name itself otherwise.
     */
    public static String resolveAlias( String name )
    {
        String alias = aliases.get( name);
        if( alias!=null )
        {
            return alias;
        }
        return name;
    }

    public static void addAlias( String original, String replacement )
    {
        aliases.put( original, replacement );
    }

    private NameAliases()
    {
    }
}
