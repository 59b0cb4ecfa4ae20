package com.welneria.framework.gui.search;

import com.welneria.framework.gui.CommonIcons;

import javax.swing.Icon;

/**
 * Icons of the find actions (null where the image is missing).
 */
public class FindIcons {
    public static final Icon smallIcon = CommonIcons.loadCommonIcon("find_16.png");
    public static final Icon largeIcon = CommonIcons.loadCommonIcon("find_24.png");

    private FindIcons() {
    }
}
