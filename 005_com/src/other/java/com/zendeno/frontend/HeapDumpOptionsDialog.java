/*
 * Asks for heap dump options and turns the answers into a HeapDumpOptions object. A full-GC
 * checkbox is bound to the reference-type chooser and to the retained-sizes checkbox, and all of
 * them start checked. The controls are created in createButtons and placed by createContent.
 * getOptions reads them after the dialog closes and returns null when it was canceled.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ConfirmDialog;
import com.welneria.framework.gui.HelpLabels;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.ValidatingPanel;
import com.zendeno.core.engine.HeapDumpOptions;
import com.zendeno.frontend.probesettings.ReferenceRetentionType;
import com.zendeno.frontend.probesettings.RetentionTypeChooser;
import com.zendeno.frontend.heap.selection.HeapSnapshotOptionsPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapDumpOptionsDialog extends ConfirmDialog {
    public static final String settingsKey = "zendeno.snapshots";

    private static final int dialogWidth = 430;

    private JCheckBox fullGcCheckBox;
    private RetentionTypeChooser referenceOptions;
    private JCheckBox retainedSizesCheckBox;

    public HeapDumpOptionsDialog(FrontendContext frontend) {
        super(frontend.getWindow());
        initialize();
    }

    /**
     * Returns null after a cancel. Otherwise each flag is read from its control. The controls are
     * read whether or not they are enabled, so with full GC unchecked the other values keep their
     * last checked state.
     */
    public HeapDumpOptions getOptions() {
        if (isCanceled()) {
            return null;
        }
        return new HeapDumpOptions()
                .fullGc(fullGcCheckBox.isSelected())
                .retainedSizes(retainedSizesCheckBox.isSelected())
                .softReferences(isReferenceSelected(ReferenceRetentionType.SOFT))
                .weakReferences(isReferenceSelected(ReferenceRetentionType.WEAK))
                .phantomReferences(isReferenceSelected(ReferenceRetentionType.PHANTOM))
                .finalizerReferences(isReferenceSelected(ReferenceRetentionType.FINALIZER));
    }

    @Override
    protected String createTitle() {
        return Messages2.getString("heap.dump.analysis.options.title");
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The controls are built here, not in createContent. Both createContent and getOptions
        // read these fields, so they must be set first.
        fullGcCheckBox = new JCheckBox(Messages2.getString("heap.dump.full.gc.checkbox"), true);
        // The bound component is what gets stored, so the chooser and the retained-sizes checkbox
        // stay tied to the full-GC checkbox through SwingUtils.bindToToggleEnabled.
        referenceOptions = SwingUtils.bindToToggleEnabled(new RetentionTypeChooser(), fullGcCheckBox);
        retainedSizesCheckBox = SwingUtils.bindToToggleEnabled(new JCheckBox(Messages2.getString("calculate.retained.sizes.checkbox"), true), fullGcCheckBox);
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        panel.add(buildOptionsPanel());
        return panel;
    }

    private JPanel buildOptionsPanel() {
        final JPanel panel = new ValidatingPanel(
                new MigLayout("insets 0, wrap", "[grow]", "[]6[]6[][][]12[]6[]"));
        SwingUtils.setTitledBorder(panel, Messages2.getString("overhead.options.title"));
        panel.add(fullGcCheckBox);
        // Indents the chooser by the checkbox indent, so it lines up under the full-GC checkbox
        // text.
        panel.add(referenceOptions, "gapleft " + (ThemeColors.checkBoxIndent + 1));
        // The retained-sizes checkbox is added together with the help text that
        // HeapSnapshotOptionsPanel defines for it.
        HelpLabels.addWithHelp(retainedSizesCheckBox, panel, HeapSnapshotOptionsPanel.RETAINED_SIZES_HELP);
        return panel;
    }

    @Override
    protected int getBaseWidth() {
        return dialogWidth;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }

    /**
     * Asks the chooser about one reference kind. getOptions calls it once for each of the four
     * kinds.
     */
    private boolean isReferenceSelected(ReferenceRetentionType type) {
        return referenceOptions.isSelected(type);
    }

}
