/*
 * Base for toolbar actions tied to a ValueView. Each action starts disabled and, when fired, runs
 * the view's prepareAction; the subclasses shown call this before their own work.
 */
package com.zendeno.frontend.value.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.sections.mbean.views.value.ValueView;

import java.awt.event.ActionEvent;

public abstract class BaseValueAction extends ToolbarAction {
    private ValueView view;

    protected BaseValueAction(ValueView valueView) {
        view = valueView;
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        view.prepareAction();
    }

    protected ValueView getView() {
        return view;
    }
}
