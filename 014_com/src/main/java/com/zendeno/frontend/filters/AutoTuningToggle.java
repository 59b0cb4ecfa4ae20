/*
 * Editor for the ignored-methods list that stays read-only while the owning panel has auto-tuning
 * off; its change callback flags the session's auto-tuning setting as changed, then reloads the
 * panel.
 */
package com.zendeno.frontend.filters;

import com.zendeno.frontend.split.ComponentEditorBase;

import java.awt.Component;

public class AutoTuningToggle extends ComponentEditorBase {

    public AutoTuningToggle(IgnoredMethodsPanel ownerPanel, Component toggle) {
        super(ownerPanel, toggle, true, false, () -> {
            ownerPanel.getPage().getSessionConf().markAutoTuningChanged();
            ownerPanel.loadData();
        });
    }

    @Override
    public boolean isReadOnly() {
        return isAutoTuningEnabled() == false;
    }

    private boolean isAutoTuningEnabled() {
        return ((IgnoredMethodsPanel) getOwnerPanel()).isAutoTuning();
    }
}
