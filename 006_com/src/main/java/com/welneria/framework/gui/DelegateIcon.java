package com.welneria.framework.gui;

import javax.swing.Icon;

/**
 * An icon that paints another icon, possibly with additions, and tells how it is to look when
 * its component is disabled.
 */
public interface DelegateIcon extends Icon {

    /**
     * The icon this one paints.
     */
    Icon getDelegate();

    /**
     * Whether the icon is painted unchanged on a disabled component instead of greying out the
     * delegate.
     */
    boolean keepWhenDisabled();
}
