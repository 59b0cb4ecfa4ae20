package com.zendeno.frontend.views;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.ViewSwitchAction;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probes.ProbeListPanel;
import com.zendeno.frontend.probes.ProbeViewListener;
import com.zendeno.frontend.export.BaseView;
import com.zendeno.cli.CliOption;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Probe view built from one ProbeListPanel. Its content goes straight into the content pane, and
 * the view cannot be docked.
 */
public class ProbesView extends AbstractView {
    //~ Static fields/initializers
    // *********************************************************************************

    private static final String VIEW_NAME = "zendeno.views.probes";

    // Options
    public static final String PROBE_ID_PROPERTY = "probeid";
    /**
     * Read by applyOptions and required there. Without it, applyOptions prints an error and fails.
     */
    public static final CliOption PROBE_ID_OPTION = new CliOption(
        PROBE_ID_PROPERTY,
        "The internal ID of the probe that should be exported. Run \"jpexport -listProbes\" to list all available built-in probes and for an explanation of custom probe names.");

    //~ Member variables
    // **************************************************************************************

    private ProbeListPanel probeView;

    //~ Constructors
    // *******************************************************************************************

    public ProbesView(MainWindow viewer, ViewSwitchAction viewAction) {
        super(viewer, viewAction, DEFAULT_OPTIONS);

        initialize();
    }

    //~ Methods
    // **********************************************************************************************

    @Override
    public String getViewId() {
        return VIEW_NAME;
    }

    public ProbeListPanel getProbeView() {
        return probeView;
    }

    @Override
    public void onSample(AnalysisSettings settings) {
        probeView.propagateSession(settings);
    }

    @Override
    public void onSampleSaved(AnalysisSettings settings) {
        probeView.setSession(settings);
    }

    @Override
    protected void createModels() {
        super.createModels();

        probeView = new ProbeListPanel(this);
    }

    @Override
    protected void registerTabs() {
        super.registerTabs();

        // The panel is registered first, then its content is built and placed in the center.
        addPanel(probeView);

        BaseView.ViewContent content = probeView.createContent();
        content.build();
        getContentPane().add(content, BorderLayout.CENTER);
    }

    @Override
    protected boolean isDockable() {
        return false;
    }

    public void refreshProbeView() {
        probeView.clearRecording();
    }

    @Override
    public List<BaseView<MainWindow>> getViews(boolean includeProbeViews) {
        // Builds a throwaway PayloadEntry with control objects, telemetry (with one custom
        // telemetry), payload and events all on. The resulting card then lists every kind of view
        // a probe can have. Otherwise it returns the views of the selected probe's card.
        if (includeProbeViews) {
            PayloadEntry entry = new PayloadEntry();
            entry.customTypeNames(new String[] {});
            entry.controlObjectView(true);
            entry.telemetry(true);
            entry.addCustomTelemetry("dummy", Unit.PLAIN, 1.0F);
            entry.payload(true);
            entry.events(true);

            ProbeItem probeItem = ProbeItem.create(entry, probeView);
            // We create the card with the broadest possible set of views
            ProbeCard probeCard = new ProbeCard(probeItem, probeView);
            return probeCard.getViews();
        } else {
            ProbeItem item = probeView.getProbeList().getSelected();
            return item.getCard().getViews();
        }
    }

    @Override
    public List<CliOption> getOptions() {
        return Arrays.asList(PROBE_ID_OPTION);
    }

    @Override
    public boolean applyOptions(Properties properties, String viewName) {
        // Steps run in order, and each failure prints to stderr and returns false. The steps are:
        // probe id present, probe found, view label found, settings restored.
        String probeId = properties.getProperty(PROBE_ID_PROPERTY);
        if (probeId == null || probeId.length() == 0) {
            System.err.println("Please specify the view option " + PROBE_ID_PROPERTY + " to select a specific probe");
            return false;
        }

        // The raw id is parsed before lookup. Error messages quote the id as the user typed it.
        String parsedProbeId = PayloadEntry.parseProbeId(probeId);
        if (!probeView.getProbeList().contains(parsedProbeId)) {
            System.err.println("The probe with probe ID \"" + probeId + "\" could not be found in the snapshot.");
            return false;
        }

        ProbeCard card = probeView.getProbeList().getSelected().getCard();
        if (!card.selectViewByLabel(viewName)) {
            System.err.println("The view name \"" + viewName + " could not be found for the probe with ID \"" + probeId
                + "\".");
            return false;
        }

        ProbeViewListener view = (ProbeViewListener) card.getCurrentView();

        // If restoring fails, the view is not selected and nothing is flushed.
        if (!view.restoreSettings(properties)) {
            return false;
        }

        view.onSelected();
        // Pending session requests are flushed only after the view is selected with its restored
        // settings.
        getMainWindow().getSessionController().flushPending();

        return true;
    }
}
