/*
 * Lists the two split modes, each with a persisted key and a numeric alias; fromString accepts
 * either form.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.EnumNames;

public enum SplitType {
    IP("ip", "1"),
    IP_AND_PORT("ipAndPort", "2");

    private String key;
    private String alias;

    /**
     * Matches the key or alias exactly, case-sensitively. A null or unmatched string returns
     * defaultType.
     */
    public static SplitType fromString( String str, SplitType defaultType ) {
        for( SplitType candidate : values() ) {
            if( candidate.key.equals(str) || candidate.alias != null && candidate.alias.equals(str) ) {
                return candidate;
            }
        }
        return defaultType;
    }

    SplitType( String key, String alias ) {
        this.key = key;
        this.alias = alias;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return EnumNames.getDisplayName(this);
    }
}
