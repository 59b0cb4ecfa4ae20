package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * Tells the user that the data in a component is not valid, and leads to the component. The
 * same receiver as a {@link TagTokenizer}, under the name the connection panels use.
 */
@FunctionalInterface
public interface InvalidDataHandler extends TagTokenizer {

    @Override
    void invalidData(String message, JComponent component);
}
