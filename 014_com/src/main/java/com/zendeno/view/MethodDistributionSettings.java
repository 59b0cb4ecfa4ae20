/*
 * Stores method distribution chart options under the methodDistribution element, with scale-to-fit
 * switched on at construction and bookmarks not shown.
 */
package com.zendeno.view;

public class MethodDistributionSettings extends LogarithmicSettings {

    private static final String METHOD_DISTRIBUTION_TAG = "methodDistribution";

    public MethodDistributionSettings() {
        super(METHOD_DISTRIBUTION_TAG);
        setScaleToFit(true);
    }

    @Override
    protected boolean showsBookmarks() {
        return false;
    }

}
