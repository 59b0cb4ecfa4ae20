/*
 * Callbacks every view on a ProbeCard must implement, since the card casts its views to this type
 * to pass on selection, auto-refresh, state and initial options.
 */
package com.zendeno.frontend.probes;

import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.export.SelectionView;

import java.util.Properties;

public interface ProbeViewListener {

	void onSelected();

	void setAutoRefresh(boolean value);

	void applyState(AnalysisSettings state);

	void applyInitialOptions(AnalysisSettings settings);

	SelectionView getViewInfo();

	boolean restoreSettings(Properties settings);
}
