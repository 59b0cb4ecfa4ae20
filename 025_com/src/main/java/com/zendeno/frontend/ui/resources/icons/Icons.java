package com.zendeno.frontend.ui.resources.icons;

import com.welneria.framework.gui.CommonIcons;

import javax.swing.Icon;

/**
 * Icons of the frontend's selection dialogs.
 */
public class Icons {
    public static final Icon PACKAGE = CommonIcons.loadCommonIcon("package_16.png");
}
