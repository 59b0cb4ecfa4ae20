package com.zendeno.frontend.tags.common.actions;

import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.tags.common.AbstractIgnoreListView;
import com.zendeno.viewfilter.method.MethodSignature;

import java.awt.Component;

/**
 * Method list editor of a session settings page: edits mark the session settings modified, and a
 * method that is already listed is refused with the page's message.
 */
public class SessionSettingsAction extends ListAction<MethodSignature> {

    private final ConfigPanel configView;

    public SessionSettingsAction(ConfigPanel configView, Component parent, boolean allowWildcard, boolean allowPlaceholders, Runnable resetCallback) {
        super(parent, allowWildcard, allowPlaceholders, resetCallback);
        this.configView = configView;
    }

    public ConfigPanel getConfigView() {
        return configView;
    }

    @Override
    protected MethodSignature createMethod() {
        return new MethodSignature();
    }

    @Override
    protected String getDuplicateMessage() {
        return configView instanceof AbstractIgnoreListView ? ((AbstractIgnoreListView<?>)configView).getAlreadyIgnoredMessage() : null;
    }

    @Override
    protected void modified() {
        configView.getContext().setModified(true);
    }
}
