package com.zendeno.frontend.d.b.panels;

/**
 * The kind of a value shown in a table or tree: a time, a size or a count; it selects the unit
 * used to format the value.
 */
public enum CallTree {
    TIME("\u00b5s"),
    SIZE("bytes"),
    COUNT("");

    private final String unitName;

    CallTree(String unitName) {
        this.unitName = unitName;
    }

    /**
     * The unit of an unscaled value of this kind, as export headers name it; empty for counts.
     */
    public String getUnitName() {
        return unitName;
    }
}
