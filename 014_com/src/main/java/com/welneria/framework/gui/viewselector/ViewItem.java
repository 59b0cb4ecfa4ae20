/*
 * Contract for selector entries: display data plus activation, deactivation and selection
 * callbacks.
 */
package com.welneria.framework.gui.viewselector;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface ViewItem {

    static final String KIND = "view";

    Collection<? extends ViewItem> getChildren();

    String getTitle();

    Icon getIcon(boolean isFocused);

    JComponent getComponent();

    void onActivate();

    boolean isDisabled();

    void onDeactivate();

    boolean isHeader();

    void onSelect();

    /**
     * Class lookups in ViewSelector compare this value exactly, so wrapping items may override it.
     */
    default Class getItemClass() {
        return getClass();
    }
}
