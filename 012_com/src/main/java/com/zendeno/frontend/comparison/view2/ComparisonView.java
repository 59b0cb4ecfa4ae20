/*
 * Shows a telemetry comparison as a graph panel whose content comes from the TelemetryComparison
 * model. The model supplies the rows, adds its column headers after the base columns, and decides
 * row visibility together with the base check; the title is the model's name. The constructor
 * hands the model's graph model, the profile and the window factory to the base, stores the model,
 * calls init, applies the defaults of the MarkerRenderer made by createRenderer and then registers
 * a ComparisonListener. Both the options and the legend settings are the application-wide
 * comparison settings.
 */
package com.zendeno.frontend.comparison.view2;

import com.zendeno.core.data.profile.ProfileData;
import com.zendeno.core.data.ComparisonListener;
import com.zendeno.frontend.chart.BookmarkController;
import com.zendeno.frontend.chart.GraphContext;
import com.zendeno.frontend.chart.TimeUnits;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.app.settings.ComparisonSettings;
import com.zendeno.frontend.app.settings.DefaultGraphLegend;
import com.zendeno.frontend.settings.GraphLegend;
import com.zendeno.frontend.settings.GraphSettings;

import java.util.List;

//----------------------------------------------------------------------------------------------------------------------

/**
 * Displays the comparison graphs of a {@link TelemetryComparison} operation.
 */
public class ComparisonView extends GraphContext {

    //#################################################################################################################
    // Instance data
    //#################################################################################################################

    /** The model that describes what to display. */
    private TelemetryComparison model;

    //#################################################################################################################
    // Constructor
    //#################################################################################################################

    /**
     * Creates a new {@code ComparisonView} for the given model.
     *
     * @param model   The {@code TelemetryComparison} model object.
     * @param profile The telemetry data to display.
     */
    public
    ComparisonView(TelemetryComparison model, ProfileData profile) {
        // The model field is set only after the base constructor returns, so any override reached
        // from inside that constructor would see it as null.
        super(model.getGraphModel(), profile, ComparisonWindow.FACTORY);

        this.model = model;

        // init runs after the model is stored, so hooks such as populateRows, getTitle and
        // populateColumns can read it.
        init();

        // The cast holds as long as getRenderer returns the object built by createRenderer, which
        // delegates to createComparisonRenderer and so always yields a MarkerRenderer.
        MarkerRenderer renderer = (MarkerRenderer)getRenderer();
        renderer.applyDefaults();

        // The listener is added last, once the renderer defaults are in place.
        addListener(new ComparisonListener(this));
    }

    //#################################################################################################################
    // Getting/Setting
    //#################################################################################################################

    /**
     * Returns the attached {@link TelemetryComparison} model.
     *
     * @return The model.
     */
    public TelemetryComparison
    getModel() {
        return model;
    }

    //#################################################################################################################
    // Implementation
    //#################################################################################################################

    /**
     * Creates instances of {@link MarkerRenderer}.
     *
     * @return A {@code MarkerRenderer} instance.
     */
    protected MarkerRenderer
    createComparisonRenderer() {
        // Subclasses can override this to supply a MarkerRenderer subtype, and the cast in the
        // constructor still holds.
        return new MarkerRenderer(this);
    }

    //#################################################################################################################
    // Overwritten methods
    //#################################################################################################################

    // default
    protected GraphLegend
    createChartModel() {
        return new DefaultGraphLegend((ComparisonWindow)getContext(), getProfile().getSettings());
    }

    // default
    protected ComparisonSettings
    createOptions() {
        // The same shared settings object is returned on every call; MarkerRenderer reads the
        // marker shape from it on each draw.
        return AppServices.getInstance().getFrontend().getComparisonSettings();
    }

    protected BookmarkController
    createSummary() {
        // Comparison graphs have no summary controller, so this returns null.
        return null;
    }

    protected void
    populateRows(List rows) {
        model.addItems(rows);
    }

    protected String
    getTitle() {
        return model.getName();
    }

    protected void
    populateColumns(List columns) {
        super.populateColumns(columns);
        // Base columns go first, so the model's columns always follow them.
        model.addColumnHeaders(columns);
    }

    protected boolean
    isRowVisible(int index, List columns) {
        // Because of short-circuit evaluation, model.addRowValues is called only for rows the base
        // already shows, and its result can hide the row as well.
        return super.isRowVisible(index, columns) && model.addRowValues(index, columns);
    }

    //#################################################################################################################
    // Overwritten methods
    //#################################################################################################################

    protected GraphSettings
    createLegend() {
        // The legend settings are the same comparison settings object that createOptions returns.
        return createOptions();
    }

    protected TimeUnits
    createRenderer() {
        return createComparisonRenderer();
    }
}
