/*
 * Lists the kinds of hot spot values. Each carries localized names for its self and total
 * variants, their plural forms and the title of its calculation section. TIMES is the only
 * constant with separate plural names; ALLOCATIONS and SAMPLES use the three-argument constructor,
 * which reuses the singular names as plurals.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.FrontendMessages;

public enum HotSpotType
{
    /**
     * Passes five names, so its plural forms come from their own message keys.
     */
    TIMES(FrontendMessages.getMessage("hotspot.type.self.time"), FrontendMessages.getMessage("hotspot.type.total.time"),
            FrontendMessages.getMessage("hotspot.type.self.times"),
            FrontendMessages.getMessage("hotspot.type.total.times"),
            FrontendMessages.getMessage("hotspot.type.calculation.time")),
    ALLOCATIONS(FrontendMessages.getMessage("hotspot.type.self.allocations"),
            FrontendMessages.getMessage("hotspot.type.total.allocations"),
            FrontendMessages.getMessage("hotspot.type.calculation.allocations")),
    SAMPLES(FrontendMessages.getMessage("hotspot.type.self.samples"),
            FrontendMessages.getMessage("hotspot.type.total.samples"),
            FrontendMessages.getMessage("hotspot.type.calculation.events"));

    private String selfName;
    private String totalName;
    private String selfPluralName;
    private String totalPluralName;
    private String calculationName;

    /**
     * Delegates with selfName and totalName repeated as the plural forms.
     */
    HotSpotType(String selfName, String totalName, String calculationName)
    {
        this(selfName, totalName, selfName, totalName, calculationName);
    }

    HotSpotType(String selfName, String totalName, String selfPluralName, String totalPluralName,
            String calculationName)
    {
        this.selfName = selfName;
        this.totalName = totalName;
        this.selfPluralName = selfPluralName;
        this.totalPluralName = totalPluralName;
        this.calculationName = calculationName;
    }

    public String getSelfName()
    {
        return selfName;
    }

    public String getTotalName()
    {
        return totalName;
    }

    public String getSelfPluralName()
    {
        return selfPluralName;
    }

    public String getTotalPluralName()
    {
        return totalPluralName;
    }

    public String getCalculationName()
    {
        return calculationName;
    }
}
