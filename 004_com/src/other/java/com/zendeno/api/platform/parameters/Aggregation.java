package com.zendeno.api.platform.parameters;

import com.zendeno.core.config.parameters.AggregationLevel;

/**
 * <p>Aggregation levels used by several parameters.</p>
 *
 */
public enum Aggregation {

    /** aggregation level at the method level */
    METHOD(AggregationLevel.METHOD),

    /** aggregation level at the class level */
    CLASS(AggregationLevel.CLASS),

    /** aggregation level at the package level */
    PACKAGE(AggregationLevel.PACKAGE),

    /** aggregation level at the J2EE component level */
    J2EE_COMPONENTS(AggregationLevel.J2EE_COMPONENTS);

    /**
     * Each constant delegates its name and string form to this level.
     */
    private AggregationLevel base;

    Aggregation(AggregationLevel base) {
        this.base = base;
    }

    /**
     * Return the name of this aggregation type.
     * @return the name
     */
    public String getName() {
        // Delegates to the underlying AggregationLevel rather than using the enum constant name.
        return this.base.getName();
    }

    /**
     * Return the English name, used for debugging purposes.
     * @return the English name
     */
    @Override
    public String toString() {
        return this.base.toString();
    }
    
}
