/*
 * Enumerates the two filter kinds, included and excluded, each with a display label returned by
 * toString, a key for KeyedEnum lookups, and two icons loaded once when the enum is initialised.
 */
package com.zendeno.frontend.filters.ui;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.KeyedEnum;

import javax.swing.Icon;

public enum FilterType implements KeyedEnum  {
    INCLUSIVE("Included", "inclusive", "filter_inclusive_16.png", "package_inclusive_16.png"),
    EXCLUSIVE("Excluded", "exclusive", "filter_exclusive_16.png", "package_exclusive_16.png");

    /**
     * label is what renderers show through toString, such as "Included"; key is the value returned
     * by getKey.
     */
    private String label, key;
    private Icon filterIcon, packageIcon;

    private FilterType(String label, String key, String filterImage, String packageImage) {
        this.label = label;
        this.key = key;
        filterIcon = FrontendUtil.loadImage(filterImage);
        packageIcon = FrontendUtil.loadImage(packageImage);
    }

    public Icon getFilterIcon() {
        return filterIcon;
    }

    public Icon getPackageIcon() {
        return packageIcon;
    }

    public String toString() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public FilterType[] getValues() {
        return FilterType.values();
    }
}
