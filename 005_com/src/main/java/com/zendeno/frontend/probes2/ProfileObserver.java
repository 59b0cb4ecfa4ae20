/*
 * The contract between GcTabContainer and each probe view. A view exposes its panel and container
 * and takes reload, enable, config and recording-state calls. The two default methods do nothing
 * unless overridden.
 */
package com.zendeno.frontend.probes2;

import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.profile.GcSnapshot;

import java.util.Properties;

public interface ProfileObserver {
	GcTabContainer getContainer();
	void reload();
	void setEnabled(boolean attrId);
	void setConfig(GcSnapshot snapshot);
	void applyConfigChange(GcSnapshot snapshot);
	com.zendeno.frontend.d.display.BasePanel getView();
	boolean loadState(Properties props);
	com.zendeno.frontend.d.display.ViewPanel<com.zendeno.frontend.FrontendContext> getPanel();

	default void syncRecordActions(ProbeSnapshot.ProbeRecording state, boolean badDump) {
	}

	default void destroyBeforeLateInit() {
	}
}
