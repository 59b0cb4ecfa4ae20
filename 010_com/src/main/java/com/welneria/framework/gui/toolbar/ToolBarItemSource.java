package com.welneria.framework.gui.toolbar;

/**
 * The buttons of a tool bar as a {@link ToolBarBuilder} collects them.
 */
public interface ToolBarItemSource extends ButtonProvider {
}
