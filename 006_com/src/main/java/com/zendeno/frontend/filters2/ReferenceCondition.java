/*
 * Choices for testing an object reference. Each pairs its display text, returned by toString, with
 * the StringMatchType it stands for.
 */
package com.zendeno.frontend.filters2;

import com.zendeno.core.comm.command.StringMatchType;

enum ReferenceCondition {
    NON_NULL("The reference is not null", StringMatchType.NON_NULL_REFERENCE),
    NULL("The reference is null", StringMatchType.NULL_REFERENCE),
    /**
     * TO_STRING has no fixed comparison, so getComparison returns null for it and callers must
     * handle that.
     */
    TO_STRING("The result of the toString() method satisfies the condition:", null);

    private String description;
    private StringMatchType comparison;

    ReferenceCondition(String description, StringMatchType comparison) {
        this.description = description;
        this.comparison = comparison;
    }

    public StringMatchType getComparison() {
        return comparison;
    }

    public String toString() {
        return description;
    }
}
