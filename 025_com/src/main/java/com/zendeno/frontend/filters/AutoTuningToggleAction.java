/*
 * Provides the session settings action of the ignored methods view: its callback reinitializes the
 * session's ignored methods and reloads the view's filters, and it reports auto-tuning as enabled
 * while that view is modified.
 */
package com.zendeno.frontend.filters;

import com.zendeno.frontend.tags.common.actions.SessionSettingsAction;

import java.awt.Component;

/**
 * Session settings action for the ignored methods view.
 */
public class AutoTuningToggleAction extends SessionSettingsAction {

    public AutoTuningToggleAction(IgnoredMethodsView ignoredMethodsView, Component parent) {
        super(ignoredMethodsView, parent, true, false, () -> {
            ignoredMethodsView.getContext().getSessionConf().initIgnoredMethods();
            ignoredMethodsView.reloadFilters();
        });
    }

    @Override
    public boolean isAutoTuningEnabled() {
        return ((IgnoredMethodsView) getConfigView()).isModified();
    }
}
