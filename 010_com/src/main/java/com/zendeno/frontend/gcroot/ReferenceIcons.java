/*
 * Shared colours and SVG icons for the reference views, created once as static constants through
 * DialogUtil. DEFAULT_COLOR and HIGHLIGHT_COLOR are both the primary colour.
 */
package com.zendeno.frontend.gcroot;

import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.zendeno.frontend.DialogUtil;

import java.awt.Color;

public class ReferenceIcons {
    public static final Color DEFAULT_COLOR = ComponentSetup.PRIMARY_COLOR;
    public static final Color HIGHLIGHT_COLOR = ComponentSetup.PRIMARY_COLOR;
    public static final Color ALT_COLOR = ComponentSetup.SECONDARY_COLOR;

    public static final ThemedSvgIcon OUTGOING_DEFAULT_ICON = DialogUtil.getIcon("outgoing_default.svg");
    /**
     * Static fields initialise in source order, so this recoloured copy must stay below
     * OUTGOING_DEFAULT_ICON or it would read null.
     */
    public static final ThemedSvgIcon OUTGOING_DEFAULT_SELECTED_ICON = OUTGOING_DEFAULT_ICON.withColor(DEFAULT_COLOR);
    public static final ThemedSvgIcon INCOMING_DEFAULT_ICON = DialogUtil.getIcon("incoming_default.svg");
    public static final ThemedSvgIcon ROOT_NODE_ICON = DialogUtil.getIcon("root_node.svg");
    public static final ThemedSvgIcon OUTGOING_SINGLE_ICON = DialogUtil.getIcon("outgoing_single.svg");
}
