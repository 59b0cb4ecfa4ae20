package com.zendeno.frontend;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.OkCancelDialog;
import com.zendeno.core.config.SnapshotFeature;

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
 * Select event types that should not be loaded when reading Flight Recorder snapshots.
 */
public class ExcludedEventTypesDialog extends OkCancelDialog {
    /**
     * Fixed preferred dialog width in pixels, returned by getPreferredWidth.
     */
    private static final int dialogWidth = 430;

    /**
     * Filled in createCheckBoxes with one box per SnapshotFeature.SELECTABLE entry; createContent
     * looks the boxes up in this map, so both must iterate the same set.
     */
    private EnumMap<SnapshotFeature, JCheckBox> checkBoxes = new EnumMap<>(SnapshotFeature.class);

    /**
     * Create a new dialog.
     * @param mainWindow main window
     */
    public ExcludedEventTypesDialog(MainWindow mainWindow) {
        super(mainWindow.getWindow());
        // Runs after super(), so field initializers such as checkBoxes have already run when
        // initDialog starts.
        initDialog();
    }

    /**
     * Get the event types that were not excluded in the dialog.
     * If no event type was excluded, the default set of event types is returned.
     * @return event types that are not excluded, or null if the dialog was canceled
     */
    public EnumSet<SnapshotFeature> getExcludedEventTypes() {
        // A canceled dialog yields null rather than an empty set, so callers can tell "canceled"
        // from "nothing excluded".
        if (isCanceled())
            return null;
        Set<SnapshotFeature> excluded = checkBoxes.entrySet().stream().filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey).collect(Collectors.toSet());
        // The checked boxes are the excluded types. Nothing checked gives the default set, not
        // every type. Otherwise the result is every SnapshotFeature value not checked, which
        // includes values that never had a check box.
        return excluded.isEmpty() ? SnapshotFeature.defaultSet() : EnumSet.complementOf(EnumSet.copyOf(excluded));
    }

    /** {@inheritDoc} */
    @Override
    protected String getDialogTitle2() {
        return FrontendMessages.getMessage("flight.recorder.snapshot.options.title");
    }

    /** {@inheritDoc} */
    @Override
    protected void createCheckBoxes() {
        super.createCheckBoxes();
        // Boxes are created in SELECTABLE order, and createContent adds them to the panel in that
        // same order.
        for (SnapshotFeature feature : SnapshotFeature.SELECTABLE)
            checkBoxes.put(feature, new JCheckBox(feature.toString()));
    }

    /** {@inheritDoc} */
    @Override
    protected JComponent createContent() {
        // Single column that grows. "wrap" puts each check box on its own row.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        p.add(new MultiLineLabel(FrontendMessages.getText("jfr.exclude.event.types",
                "To reduce the overhead when loading Flight Recorder snapshots, you can exclude certain event types if " +
                "they are not required for your analysis.\n\nExclude the following event types:")), "wrap para, growx");
        for (SnapshotFeature feature : SnapshotFeature.SELECTABLE)
            p.add(checkBoxes.get(feature));
        return p;
    }

    /** {@inheritDoc} */
    @Override
    protected int getContentWidth() {
        return dialogWidth;
    }

    /** {@inheritDoc} */
    @Override
    protected int getContentHeight() {
        // Unlike the width, no fixed height is returned here.
        return -1;
    }
}
