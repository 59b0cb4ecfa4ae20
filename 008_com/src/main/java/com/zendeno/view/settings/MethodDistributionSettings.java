/*
 * Timeline settings stored under methodDistribution that turn scale-to-fit on at construction and
 * report no bookmark support.
 */
package com.zendeno.view.settings;

public class MethodDistributionSettings extends NamedTimelineSettings {

    private static final String ELEMENT_NAME = "methodDistribution";

    public MethodDistributionSettings() {
        super(ELEMENT_NAME);
        setScaleToFit(true);
    }

    @Override
    protected boolean supportsBookmarks() {
        return false;
    }
}
