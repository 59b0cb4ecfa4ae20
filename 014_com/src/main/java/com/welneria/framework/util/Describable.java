package com.welneria.framework.util;

/**
 * A choice, usually an enum constant, that offers a help text next to its label.
 */
public interface Describable {

    /**
     * @return the HTML help text of the choice, or null for none
     */
    String getHelpText();
}
