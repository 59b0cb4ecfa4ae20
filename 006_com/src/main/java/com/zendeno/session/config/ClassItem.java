package com.zendeno.session.config;

/**
 * A tracked class: its name is the fully qualified class name.
 */
public class ClassItem extends TrackedItem {
    static final String ELEMENT_NAME = "classItem";

    public ClassItem() {
    }

    @Override
    protected String getTypeLabel() {
        return "Class";
    }

    @Override
    protected String getElementName() {
        return ELEMENT_NAME;
    }
}
