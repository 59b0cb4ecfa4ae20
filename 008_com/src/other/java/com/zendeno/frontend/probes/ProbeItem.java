/*
 * Frontend model of one probe, wrapping the PayloadEntry received from the agent. init builds the
 * list of view actions from the entry's flags and then creates the ProbeCard, which ProbeListPanel
 * registers under getKey. Most getters delegate to the entry, while the flag, icon and label
 * methods return fixed values. A selection requested through setPendingSelection before init runs
 * is applied at the end of init.
 */
package com.zendeno.frontend.probes;

import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.probes.entries.ControlObjectViewAction;
import com.zendeno.frontend.probes.entries.EventViewAction;
import com.zendeno.frontend.probes.entries.HotSpotViewAction;
import com.zendeno.frontend.probes.entries.TelemetryViewAction;
import com.zendeno.frontend.probes.entries.TimeLineViewAction;
import com.zendeno.frontend.probes.entries.TrackerViewAction;
import com.zendeno.frontend.probes.entries.ViewAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class ProbeItem {
    private static Icon PROBES_ICON = GuiHelper.loadIcon("probes_16.png");
    private static Icon PROBES_LARGE_ICON = GuiHelper.loadIcon("probes_24.png");

    private PayloadEntry control;
    private List<ViewAction> children = new ArrayList<ViewAction>();
    private ProbeCard card;
    private String pendingSelection;

    public static ProbeItem create(PayloadEntry item, ProbeListPanel host) {
        ProbeItem probeItem = new ProbeItem();
        probeItem.init(item, host);
        return probeItem;
    }

    protected ProbeItem() {
    }

    public PayloadEntry getControl() {
        return control;
    }

    public boolean isPayloadProbe() {
        return false;
    }

    public boolean supportsAttach() {
        return false;
    }

    public Icon getSmallIcon() {
        return PROBES_ICON;
    }

    public Icon getLargeIcon() {
        return PROBES_LARGE_ICON;
    }

    public Icon getIconForState(int state) {
        return null;
    }

    public ProbeCard getCard() {
        return card;
    }

    public void setPendingSelection(String pendingSelection) {
        this.pendingSelection = pendingSelection;
    }

    protected boolean init(PayloadEntry item, ProbeListPanel host) {
        // init runs at most once: if an entry is already set, or the given one is null, it returns
        // false and leaves the item unchanged.
        if (control != null || item == null) {
            return false;
        }
        control = item;
        // Children are added in a fixed order. For example, an entry with only the payload and
        // telemetry flags yields two children, the hot spot view and then the telemetry view.
        if (control.isControlObjectView()) {
            children.add(new TimeLineViewAction(this));
            children.add(new ControlObjectViewAction(this));
        }
        if (control.isPayload()) {
            children.add(new HotSpotViewAction(this));
        }
        if (control.isTelemetry()) {
            children.add(new TelemetryViewAction(this));
        }
        if (control.isRecordEvents()) {
            children.add(new EventViewAction(this));
        }
        // The tracker view is added only when the entry lists at least one trackable object.
        if (control.getTrackableObjects().size()>0) {
            children.add(new TrackerViewAction(this));
        }
        card = new ProbeCard(this, host);
        // A pending selection needs the card's selection view, so it is applied only once the card
        // exists, and without bringing the card to the front.
        if (pendingSelection != null) {
            selectChild(pendingSelection, false);
        }
        return true;
    }

    /**
     * Looks the name up in the card's selection view, and falls back to the card's default tab
     * when no view matches. If the default tab is not found either, nothing is selected or shown.
     * For example, asking for a view this probe does not have shows the default tab instead.
     */
    public void selectChild(String name, boolean allowBringToFront) {
        if (card == null) {
            // the card only exists after init
            return;
        }
        ProbeSelectionView selectionView = card.getSelectionView();
        ViewAction viewAction = selectionView.find(name);
        if (viewAction == null) {
            name = card.getDefaultTab();
            viewAction = selectionView.find(name);
        }
        if (viewAction != null) {
            selectionView.select(viewAction);
            card.showChild(name, allowBringToFront);
        }
    }

    public String getName() {
        return control.getName();
    }

    public String getKey() {
        return control.getKey();
    }

    public String getTooltip() {
        return null;
    }

    public List<ViewAction> getChildren() {
        return children;
    }

    public boolean isExpandable() {
        return false;
    }

    /**
     * This item is always enabled, so the cell renderer and ProbeListPanel never grey it out or
     * show the disabled card for it.
     */
    public boolean isEnabled() {
        return true;
    }

    public String getLimitation(boolean hasData, AgentInterface capabilities) {
        return null;
    }

    /**
     * ProbeListPanel copies this flag into every StateEntry it creates for the probe.
     */
    public boolean isRecordingEvents() {
        return control.isRecordEvents();
    }

    @Override
    public String toString() {
        return control.getName();
    }

    public String getDisplayName(String baseName) {
        return baseName;
    }

    public int getType() {
        return control.getType();
    }

    public boolean isRecordOnStartup() {
        return control.isRecordOnStartup();
    }

    public Icon getIcon(String node) {
        return null;
    }

    public String getCategoryLabel() {
        return "Control Objects";
    }

    public String getItemLabel() {
        return "Control Object";
    }

    public String getNameLabel() {
        return "Name";
    }

    public String getHelpTopic() {
        return null;
    }

    public String getDescription() {
        return control.getDescription();
    }
}
