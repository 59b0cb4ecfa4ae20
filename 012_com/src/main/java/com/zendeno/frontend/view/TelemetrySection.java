/*
 * Builds a tabbed section of telemetry graph views and forwards the start, stop, refresh and hide
 * calls to every one of them. createSections registers each view in an insertion-ordered map keyed
 * by its data source, and createTabs adds one tab per entry in that same order. The constructor
 * registers for EventCommand responses; each response re-evaluates the availability handlers,
 * which show a message when the session lacks a required profiling feature. onEventReceived and
 * onEventRemoved move profile data between a trace stream's array, indexed by source ordinal, and
 * the views' models.
 */
package com.zendeno.frontend.view;

import com.app.common.util.StringUtil;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.EventCommand;
import com.zendeno.core.data.ProfileModel;
import com.zendeno.core.data.TraceStream;
import com.zendeno.core.data.telemetry.ProfileData;
import com.zendeno.core.data.telemetry.ProfileDataSource;
import com.zendeno.core.feature.ProfilingFeature;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.actions2.VmTelemetryViewsAction;
import com.zendeno.frontend.chart.GraphContext;
import com.zendeno.frontend.memory.GcView;
import com.zendeno.frontend.memory.GcViewBase;
import com.zendeno.frontend.view.telemetry.MemoryView;
import com.zendeno.frontend.memory.MemoryViewBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Section holding the individual telemetry views.
 */
public class TelemetrySection extends SectionView implements ResponseListener {
    private static final String VIEW_ID = "zendeno.views.telemetry";

    /**
     * Insertion order keeps tab order and handler tab indexes aligned with the order of
     * registration. Initial capacity is the number of sources. Putting a second view for the same
     * source replaces the value but keeps the first entry's position.
     */
    private Map<ProfileDataSource, GraphContext<FrontendWindow, ?>> sectionsByType = new LinkedHashMap<ProfileDataSource, GraphContext<FrontendWindow, ?>>(
        ProfileDataSource.values().length);
    /**
     * Holds only the handlers passed to addSectionWithHandler; views added without a handler never
     * appear here.
     */
    private List<AvailabilityController> listeners = new ArrayList<AvailabilityController>();

  /**
   * Creates the telemetry views tab.
   */
  public TelemetrySection(FrontendWindow window, VmTelemetryViewsAction action) {
        super(window, action, DEFAULT_STATE_RULES);
        initialize();
        SessionController sessionController = getWindow().getMenuBarHolder();
        sessionController.registerHandler(EventCommand.class, this);
    }

    public String getViewName() {
        return VIEW_ID;
    }

    /**
     * Called when an event command response is received. Updates all availability handlers.
     *
     * @param response the event.
     */
    public void responseReceived(ResponseEvent response) {
        // Runs for every EventCommand response, so each handler re-checks the session settings.
        for (AvailabilityController handler : listeners) {
            handler.update();
        }
    }

    /**
     * Starts all sections.
     */
    public void onStart() {
        for (GraphContext section : sectionsByType.values()) {
            section.start();
        }
    }

    /**
     * Stops all sections.
     */
    public void onStop() {
        for (GraphContext section : sectionsByType.values()) {
            section.stop();
        }
    }

    public void onDeactivate() {
    }

    public void onRefresh() {
        for (GraphContext section : sectionsByType.values()) {
            section.refresh();
        }
    }

    public void onDispose() {
    }

    public void onHide() {
        super.onHide();
        for (GraphContext section : sectionsByType.values()) {
            section.getTelemetry().hide();
        }
    }


    /**
     * Stores each view's model into the stream's array at its source's ordinal. The array must
     * have a slot for every ordinal used, and a model that is not a ProfileData causes a
     * ClassCastException.
     */
    public void onEventReceived(TraceStream stream) {
        ProfileData[] profiles = stream.getProfiles();
        for (GraphContext section : sectionsByType.values()) {
            ProfileData profile = (ProfileData) section.getTelemetryModel();
            profiles[profile.getSource().ordinal()] = profile;
        }
    }

    /**
     * Slot i maps to ProfileDataSource.values()[i]; for example, a three-slot array visits only
     * the first three sources. Sources with no registered view are skipped. For a removal stream,
     * ProfileData models are cleared. Otherwise the stream's profile is applied to the model and
     * the view's onDispose is called.
     */
    public void onEventRemoved(TraceStream stream) {
        ProfileData[] profiles = stream.getProfiles();
        for (int i = 0; i < profiles.length; i++) {
            ProfileData profile = profiles[i];
            GraphContext section = sectionsByType.get(ProfileDataSource.values()[i]);
            if (section != null) {
                ProfileModel model = section.getTelemetryModel();
                if (stream.isRemove()) {
                    if (model instanceof ProfileData) {
                        ((ProfileData) model).clear();
                    }
                } else {
                    model.apply(profile);
                    section.onDispose();
                }
            }
        }
    }

    protected void createTabs() {
        super.createTabs();
        for (GraphContext section : sectionsByType.values()) {
            addTab(StringUtil.toKey(section.getName()), section);
        }
    }

    /**
     * One allocation-requiring rules object is shared by the MEMORY and GC views; the ALLOCATIONS,
     * LIVE_OBJECTS and GC_ACTIVITY views use DEFAULT_STATE_RULES. The GcView tab is gated on the
     * CPU feature and the GC_ACTIVITY tab on the MEMORY feature.
     */
    protected void createSections() {
        super.createSections();
        DefaultViewStateRules rules = new DefaultViewStateRules();
        rules.setAllocationRequired(true);
        final SessionController sessionController = getWindow().getMenuBarHolder();
        addSection(new MemoryView(this));
        addSection(new MemoryViewBase(this, ProfileDataSource.MEMORY.createModel(sessionController), rules));
        addSection(new GcViewBase(this, ProfileDataSource.GC.createModel(sessionController), rules));
        addSectionWithHandler(new GcView(this), new AvailabilityHandler(ProfilingFeature.CPU));
        addSection(new MemoryViewBase(this, ProfileDataSource.ALLOCATIONS.createModel(sessionController), DEFAULT_STATE_RULES));
        addSection(new MemoryViewBase(this, ProfileDataSource.LIVE_OBJECTS.createModel(sessionController), DEFAULT_STATE_RULES));
        addSectionWithHandler(new GcViewBase(this, ProfileDataSource.GC_ACTIVITY.createModel(sessionController), DEFAULT_STATE_RULES),
            new AvailabilityHandler(ProfilingFeature.MEMORY));

    }

    private void addSection(GraphContext<FrontendWindow, ?> section) {
        addSectionWithHandler(section, null);
    }

    /**
     * The tab index is the map size after the put; for example, the third new source gets index 2.
     * This matches the tab position only when the source was not already in the map.
     */
    private void addSectionWithHandler(GraphContext<FrontendWindow, ?> section, AvailabilityController handler) {
        getWindow().getMenuBarHolder().addTriggerHandler(section);
        sectionsByType.put(section.getTelemetry().getSource(), section);
        if (handler != null) {
            handler.setPanel(section);
            handler.setTabIndex(sectionsByType.size() - 1);
            listeners.add(handler);
        }
    }

    private static class AvailabilityHandler extends AvailabilityController {
        private ProfilingFeature requirement;

        private AvailabilityHandler(ProfilingFeature requirement) {
            // SHOW_MESSAGE mode: when the feature is missing, the handler shows a message for its
            // view.
            super(Mode.SHOW_MESSAGE);
            this.requirement = requirement;
        }

        @Override
        protected boolean isAvailable() {
            // Availability depends only on whether the menu bar holder reports the required
            // profiling feature as a setting.
            return ((FrontendWindow) getPanel().getWindow()).getMenuBarHolder().hasSetting(requirement);
        }
    }
}
