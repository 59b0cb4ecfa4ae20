/*
 * Declares paired accessors for how differences are displayed and for whether zero values and the
 * difference itself are shown.
 */
package com.zendeno.view;

import com.zendeno.view.config.difference.DifferenceDisplayType;

public interface DifferenceOptions {

    DifferenceDisplayType getDifferenceDisplayType();

    void setDifferenceDisplayType(DifferenceDisplayType type);

    boolean isShowZeroValues();

    void setShowZeroValues(boolean showZeroValues);

    boolean isShowDifference();

    void setShowDifference(boolean showDifference);

    /**
     * Interface fields are implicitly public, static and final, so implementers share these tag
     * names.
     */
    static final String DIFFERENCE_DISPLAY_TYPE_TAG = "differenceDisplayType";
    static final String SHOW_ZERO_VALUES_TAG = "showZeroValues";
}
