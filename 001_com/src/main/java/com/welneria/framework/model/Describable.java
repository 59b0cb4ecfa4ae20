package com.welneria.framework.model;

/**
 * A choice that has a longer description besides its label, for example to show as help next to
 * the option.
 */
public interface Describable {

    String getDescription();
}
