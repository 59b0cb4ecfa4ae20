/*
 * The general-settings tab with one checkbox that controls whether heap dump analysis results are
 * stored. The checkbox is read from and written to ConfigManager's GeneralSettings, and it is laid
 * out between an explanatory header and footer.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SettingsTab;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class SnapshotSettingsPanel extends SettingsTab {
    // ----------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------

    public static final String storeHeapCheckBoxName = "storeHeapAnalysisCheckBox";

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------

    private JCheckBox storeHeapCheckBox;

    // ----------------------------------------------------------------------
    // Initialization
    // ----------------------------------------------------------------------

    public SnapshotSettingsPanel(GeneralSettingsDialog dialog) {
        super(dialog);
        initialize();
    }

    private void initialize() {
        createCheckBox();
        layoutPanel();
    }

    // ----------------------------------------------------------------------
    // SettingsTab implementation
    // ----------------------------------------------------------------------

    @Override
    public void loadSettings() {
        // The checkbox mirrors the stored flag each time the settings are loaded.
        storeHeapCheckBox.setSelected(ConfigManager.getInstance().getGeneralSettings().isStoreHeapAnalysis());
    }

    @Override
    public boolean applySettings() {
        // The flag is written unconditionally, and the method always returns true.
        ConfigManager.getInstance().getGeneralSettings().setStoreHeapAnalysis(storeHeapCheckBox.isSelected());
        return true;
    }

    // ----------------------------------------------------------------------
    // Helper methods
    // ----------------------------------------------------------------------

    private void createCheckBox() {
        storeHeapCheckBox = new JCheckBox(FrontendMessages.getMessage("store.heap.dump.analysis.checkbox"));
        // The checkbox gets the public name constant, so it can be found by name.
        storeHeapCheckBox.setName(storeHeapCheckBoxName);
    }

    private void layoutPanel() {
        // The single column grows and fills, so the heap dump panel stretches to the full width.
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(createHeapDumpPanel());
    }

    private JPanel createHeapDumpPanel() {
        JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("heap.dump.analysis.title"));
        // Two columns; the labels span both, with a paragraph gap after the header row.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));
        panel.add(new HtmlLabel(FrontendMessages.getHtml("general.settings.snapshots.header"
                , "The heap walker needs to analyze the heap dump before it can be shown. Depending on the heap size, this analysis can take a long time. " +
                        "ZendeNo can save the results of the analysis, so that <b>snapshots can be opened much faster</b>.")), "spanx, growx");
        panel.add(storeHeapCheckBox);
        // newline para starts the footer on its own row after a paragraph gap and lets it span
        // both columns.
        panel.add(new HtmlLabel(FrontendMessages.getHtml("general.settings.snapshots.footer"
                , "If the analysis is missing, ZendeNo will simply perform it again when you open the snapshot." +
                        "<p>You can also use the <b>jpanalyze</b> command line tool to pre-analyze snapshots were taken automatically in offline mode.</p>")), "newline para, spanx, growx");
        return panel;
    }
}
