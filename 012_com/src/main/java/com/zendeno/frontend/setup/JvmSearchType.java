/*
 * The JVM search choices offered by the wizard, where NONE makes SetupWizard skip the search.
 * toString returns each choice's label instead of the constant name.
 */
package com.zendeno.frontend.setup;

public enum JvmSearchType
{
    COMMON_LOCATIONS("Search common locations"),
    LOCAL_HARD_DRIVES("Search local hard drives"),
    NONE("No automatic search");

    private String description;

    private JvmSearchType(String description)
    {
        this.description = description;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return description;
    }
}
