/*
 * Builds an options dialog with one check box per Feature and turns the ticked boxes into the set
 * of features to keep when a Flight Recorder snapshot is loaded. initComponents fills the check
 * box map, createContentPanel lays out the boxes from that same map, and selectedEventTypes reads
 * them after the dialog closes.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.WrappedLabel;
import com.zendeno.core.protocol.Feature;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog to configure which event types are excluded when a Flight Recorder snapshot is loaded.
 */
public class FlightRecorderOptionsPanel extends DialogBase {
    private static final int DIALOG_WIDTH = 430;

    /**
     * An EnumMap iterates in Feature declaration order, and createContentPanel gets each box from
     * it, so initComponents must have filled it before the content panel is built.
     */
    private EnumMap<Feature, JCheckBox> eventCheckBoxes = new EnumMap<>(Feature.class);

    public FlightRecorderOptionsPanel(FrontendContext owner) {
        super(owner.getMainWindow());
        initDialog();
    }

    public EnumSet<Feature> selectedEventTypes() {
        // A cancelled dialog yields null rather than a set, so callers must tell "cancelled" apart
        // from "keep everything".
        if (wasCancelled()) return null;

        Set<Feature> selectedEventTypes = eventCheckBoxes.entrySet().stream().filter(e -> e.getValue().isSelected())
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        // A ticked box means exclusion, so the kept set is the complement: with features A, B and
        // C and only B ticked, the result is {A, C}. The empty case is handled first because
        // EnumSet.copyOf throws on an empty non-EnumSet collection.
        return selectedEventTypes.isEmpty() ? Feature.allFeatures() : EnumSet.complementOf(EnumSet.copyOf(selectedEventTypes));
    }

    @Override
    protected String getDialogTitle() {
        return "Flight Recorder Snapshot Options";
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        for (Feature feature : Feature.ALL) {
            eventCheckBoxes.put(feature, new JCheckBox(feature.toString()));
        }
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(new WrappedLabel("To reduce the overhead when loading Flight Recorder snapshots, you can exclude " +
                        "certain even types if they are not required for your analysis.\n\nExclude the following event types:"),
                "wrap para, growx");

        for (Feature feature : Feature.ALL) {
            panel.add(eventCheckBoxes.get(feature));
        }

        return panel;
    }

    @Override
    protected int getDialogWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getDialogHeight() {
        return -1;
    }

}
