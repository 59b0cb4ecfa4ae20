package com.zendeno.session.config;

/**
 * A tracked package: its name is the package name; all classes below it are counted.
 */
public class PackageItem extends TrackedItem {
    static final String ELEMENT_NAME = "packageItem";

    public PackageItem() {
    }

    @Override
    protected String getTypeLabel() {
        return "Package";
    }

    @Override
    protected String getElementName() {
        return ELEMENT_NAME;
    }
}
