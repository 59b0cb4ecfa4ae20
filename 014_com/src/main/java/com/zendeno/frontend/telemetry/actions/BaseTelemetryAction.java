/*
 * Shared base for actions that add one telemetry definition to the session's telemetry list.
 * addTelemetry wraps the definition in a new config named after it and saves it against a name
 * scope holding the existing names. It then appends the config, runs the getButtonSize hook, saves
 * profiler settings asynchronously, rebuilds the view tree and selects the new node. A definition
 * whose id matches one already present is not added; the existing telemetry is selected instead.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.navigation.Navigator;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.frontend.telemetry3.AbstractNameScope;
import com.zendeno.frontend.telemetry3.TelemetryStore;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.telemetry.TelemetryConfig;
import com.zendeno.settings.telemetry.TelemetryDefinition;

import java.util.List;

public abstract class BaseTelemetryAction extends ToolbarAction {

    private TelemetriesView frontend;

    public BaseTelemetryAction(TelemetriesView frontend) {
        this.frontend = frontend;
    }

    protected TelemetriesView getFrontend() {
        return frontend;
    }

    // hook that runs after a new telemetry has been added to the session
    protected void getButtonSize() {}

    public void addTelemetry(TelemetryDefinition definition) {
        // The duplicate check has a side effect: on a match it selects the existing telemetry
        // before returning.
        if (definition == null || containsTelemetry(definition)) {
            return;
        }
        TelemetryConfig config = new TelemetryConfig();
        config.getDefinitions().add(definition);
        config.setName(definition.getName());
        // Saved before the append, so the registrar's names come from the list without the new
        // config.
        saveTelemetry(config);
        getTelemetryList().add(config);

        getButtonSize();

        ProfilerConfig.getInstance().saveAsync();
        frontend.rebuildTree();
        // Selection follows rebuildTree so the lookup runs against the rebuilt tree; the name is
        // read again after saving.
        selectTelemetry(config.getName());
    }

    private boolean containsTelemetry(TelemetryDefinition definition) {
        for (TelemetryConfig config : getTelemetryList()) {
            for (TelemetryDefinition existingDefinition : config.getDefinitions()) {
                // Matches by id only, across every definition of every config.
                if (existingDefinition.getId().equals(definition.getId())) {
                    selectTelemetry(config.getName());
                    return true;
                }
            }
        }
        return false;
    }

    private void selectTelemetry(String name) {
        Navigator navigator = getFrontend().getSessionFrame()
                .getMainPanel()
                .getNavigator();

        // The name is searched only among nodes under the TelemetriesView key.
        navigator.select(navigator.find(name, navigator.keyOf(TelemetriesView.class)));
    }

    private void saveTelemetry(TelemetryConfig config) {
        TelemetryStore.save(config, new ExistingTelemetryRegistrar(getTelemetryList()));
    }

    private List<TelemetryConfig> getTelemetryList() {
        return getFrontend().getSessionFrame().getSessionConf().getTelemetries();
    }

    private static class ExistingTelemetryRegistrar extends AbstractNameScope {
        /**
         * Seeds the scope with the name of every config currently in the list.
         */
        public ExistingTelemetryRegistrar(List<TelemetryConfig> configs) {
            for (TelemetryConfig telemetryConfig : configs) {
                addName(telemetryConfig.getName());
            }
        }
    }
}
