package com.zendeno.view.settings;

import com.zendeno.ui.settings.SortType;

/**
 * Settings that have a difference display type and an option for showing zero values.
 */
public interface DifferenceDisplaySettings {

    /**
     * Same text as the private key in AllocationHotspotsSettings. The persisted attribute name
     * depends on this string.
     */
    String DIFFERENCE_DISPLAY_TYPE_KEY = "differenceDisplayType";
    String SHOW_ZERO_VALUES_KEY = "showZeroValues";

    SortType getDifferenceDisplayType();

    void setDifferenceDisplayType(SortType displayType);

    boolean isShowZeroValues();

    void setShowZeroValues(boolean showZeroValues);
}
