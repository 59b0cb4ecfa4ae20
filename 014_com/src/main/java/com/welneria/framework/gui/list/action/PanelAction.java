/*
 * Base for list actions that keeps the panel passed at construction, typed as S, so subclasses
 * reach its trigger methods through getPanel.
 */
package com.welneria.framework.gui.list.action;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.list.ListEditorPanel;

public abstract
class PanelAction<S extends ListEditorPanel>
extends ToolbarAction
{
    protected PanelAction(S panel) {
        this.panel = panel;
    }

    protected S getPanel() {
        return panel;
    }

    private S panel;
}
