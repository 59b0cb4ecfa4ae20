/*
 * Fixed set of groups for inspections; each constant carries a display label, which toString
 * returns and the tree shows for that group's node.
 */
package com.zendeno.frontend.inspection;

public enum InspectionCategory
{
    CUSTOM("Custom inspections"),
    DUPLICATE("Duplicate objects"),
    COLLECTIONS("Collections & Arrays"),
    REFERENCE("Reference & field analysis");

    private String label;

    InspectionCategory(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
