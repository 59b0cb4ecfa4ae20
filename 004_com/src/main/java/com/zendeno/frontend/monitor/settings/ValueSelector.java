/*
 * Settings dialog base that carries a stale flag, which is cleared each time the dialog is shown,
 * left as is on hiding, and set by subclasses while applying.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.frontend.MainWindow;

public abstract class ValueSelector extends AbstractSettingsDialog<MainWindow> {
    private boolean stale;

    protected ValueSelector(MainWindow mainWindow) {
        super(mainWindow);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            stale = false;
        }
        super.setVisible(visible);
    }

    public boolean isStale() {
        return stale;
    }

    protected void setStale(boolean stale) {
        this.stale = stale;
    }
}
