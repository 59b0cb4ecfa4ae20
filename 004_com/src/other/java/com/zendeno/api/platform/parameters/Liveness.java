package com.zendeno.api.platform.parameters;

import com.zendeno.core.config.parameters.LivenessType;

/**
 * <p>Liveness types for heap data.</p>
 *
 */
public enum Liveness {

    /** heap memory of alive objects */
    LIVE(LivenessType.LIVE),

    /** heap memory of objects that were garbage collected */
    GCED(LivenessType.GCED),

    /** total heap memory*/
    ALL(LivenessType.ALL);

    /**
     * The name and string form both come from this core type.
     */
    private LivenessType base;

    Liveness(LivenessType base) {
        this.base = base;
    }

    /**
     * Return the name of this liveness type.
     * @return the name
     */
    public String getName() {
        // Delegates to LivenessType, so the returned name can differ from the constant name.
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
