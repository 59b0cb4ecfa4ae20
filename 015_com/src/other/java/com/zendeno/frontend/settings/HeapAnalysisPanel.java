/*
 * Settings page with one checkbox that controls whether heap dump analysis results are stored. The
 * checkbox is created and laid out once. loadValues reads the flag from the global settings held
 * by ConfigManager, and applyChanges writes it back and always reports success.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SettingsPage;
import com.zendeno.config.ConfigManager;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapAnalysisPanel extends SettingsPage {

    /**
     * The component name is set on the checkbox so that code can find the control by name.
     */
    public static final String STORE_HEAP_ANALYSIS_NAME = "storeHeapAnalysisCheckBox";

    private JCheckBox storeCheckBox;

    public HeapAnalysisPanel(GeneralSettingsDialog owner) {
        super(owner);
        init();
    }

    private void init() {
        createCheckBox();
        layoutComponents();
    }

    @Override
    public void loadValues() {
        storeCheckBox.setSelected(ConfigManager.getInstance().getTelemetryConfig().isStoreHeapAnalysis());
    }

    @Override
    public boolean applyChanges() {
        ConfigManager.getInstance().getTelemetryConfig().setStoreHeapAnalysis(storeCheckBox.isSelected());
        return true;
    }

    private void createCheckBox() {
        storeCheckBox = new JCheckBox("Store heap dump analysis");
        storeCheckBox.setName(STORE_HEAP_ANALYSIS_NAME);
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(createHeapPanel());
    }

    private JPanel createHeapPanel() {
        JPanel heapPanel = EditorUiUtils.createTitledPanel("Heap Dump Analysis");
        // Two columns; the first row holds the spanning explanation, and a paragraph gap separates
        // it from the checkbox row.
        heapPanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));
        heapPanel.add(new HtmlLabel("The heap walker needs to analyze the heap dump before it can be shown. Depending on the heap size, this analysis can take "
                + "a long time. ZendeNo can save the results of the analysis, so that <b>snapshots can be opened much faster</b>."), "spanx, growx");
        heapPanel.add(storeCheckBox);
        // newline para starts the second explanation on its own row after a paragraph gap,
        // spanning both columns.
        heapPanel.add(new HtmlLabel("If the analysis is missing, ZendeNo will simply perform it again when you open the snapshot.<br><br>You can also use the <b>jpanalyze</b> command line tool to pre-analyze snapshots were taken"
                + " automatically in offline mode."), "newline para, spanx, growx");
        return heapPanel;
    }
}
