/*
 * Embeds a LicensePanel, parented on install4j's window, into an installer screen and forwards
 * reset and refresh to it.
 */
package com.zendeno.installer;

import com.common.util.prefs.PreferencesStore;
import com.install4j.api.Util;
import com.zendeno.frontend.settings.license.LicensePanel;
import com.zendeno.model.AnalysisCache;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
	private LicensePanel panel;

	public LicenseInfoPaneWrapper() {
		panel = new LicensePanel(Util.getParentWindow());
	}

	public JComponent getComponent() {
		return panel;
	}

	/**
	 * Applies the panel, flushes PreferencesStore and saves AnalysisCache. It returns only the
	 * apply result, so a failed save is ignored.
	 */
	public boolean save() {
        boolean success = panel.applyChanges();
        PreferencesStore.flush();
        try {
            AnalysisCache.getInstance().save();
        }
        catch (Exception e) {
            // ignore
        }
        return success;
	}

	public void reset() {
		panel.reset();
	}

	public void refresh() {
		panel.refresh();
	}
}
