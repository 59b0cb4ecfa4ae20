/*
 * A telemetry view for one custom telemetry, fed by a CustomTelemetryFeed and built with
 * BaseView.disabledPolicy. After the base view initializes, each feed line's error state is shown
 * through TelemetryErrorActions. It also exposes the telemetry definition it was created for.
 */
package com.zendeno.frontend.telemetry;

import com.zendeno.core.datafeed.feeds.CustomTelemetryFeed;
import com.zendeno.core.datafeed.DataFeed;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.TelemetrySection;
import com.zendeno.frontend.sections.telemetry.TelemetryView;
import com.zendeno.model.telemetry.CustomTelemetry;
import com.zendeno.model.telemetry.Telemetry;

public class SamplerTelemetryEditor extends TelemetryView implements TelemetryDefinitionHolder {
    private CustomTelemetry telemetry;

    public SamplerTelemetryEditor(TelemetrySection telemetryStatePanel, CustomTelemetryFeed datafeed, CustomTelemetry telemetry) {
        super(telemetryStatePanel, datafeed, BaseView.disabledPolicy);
        
        this.telemetry = telemetry;
    }

    public CustomTelemetryFeed getEngine() {
        // The constructor accepts only a CustomTelemetryFeed, so this cast holds for the feed
        // passed there.
        return (CustomTelemetryFeed) super.getDataFeed();
    }

    @Override
    protected void initView() {
        super.initView();

        // Line statuses are applied once the base view is initialized; lines without an error
        // status are left as they are.
        TelemetryErrorActions.applyErrorActions(this, getEngine());
    }

    @Override
    public Telemetry getTelemetryDefinition() {
        return telemetry;
    }

    @Override
    public DataFeed getDataFeed() {
        return getEngine();
    }
}
