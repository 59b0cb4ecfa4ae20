package com.welneria.framework.gui;

/**
 * An action shown in the tool bar as a toggle button that follows the action's selected state; the
 * button is made by {@link ToolbarAction#createToggleButton(boolean)}.
 */
public abstract class ToggleButtonAction extends ToolbarAction {
}
