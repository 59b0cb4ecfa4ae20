/*
 * Settings tab with one checkbox bound to the store-heap-analysis flag of the profiler defaults in
 * ConfigRegistry. loadValues copies the flag into the checkbox, and applyValues writes the
 * checkbox state back and always returns true. The constructor only builds and lays out the
 * components; the value is filled in when loadValues runs.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.SettingsTab;
import com.zendeno.config.ConfigRegistry;
import com.zendeno.frontend.tags.Messages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Settings panel for storing the results of heap dump analysis with snapshots.
 */
public class HeapAnalysisPanel extends SettingsTab {
    /**
     * Set as the checkbox's component name.
     */
    public static final String STORE_HEAP_ANALYSIS_CHECKBOX_NAME = "storeHeapAnalysisCheckBox";

    private JCheckBox storeHeapCheckBox;

    public HeapAnalysisPanel(SettingsDialog dialog) {
        super(dialog);
        initComponents();
    }

    private void initComponents() {
        createCheckBox();
        layoutComponents();
    }

    @Override
    public void loadValues() {
        storeHeapCheckBox.setSelected(ConfigRegistry.getInstance().getProfilerDefaults().isStoreHeapAnalysis());
    }

    @Override
    public boolean applyValues() {
        ConfigRegistry.getInstance().getProfilerDefaults().setStoreHeapAnalysis(storeHeapCheckBox.isSelected());
        return true;
    }

    private void createCheckBox() {
        storeHeapCheckBox = new JCheckBox(Messages.getString("store.heap.dump.analysis.checkbox"));
        storeHeapCheckBox.setName(STORE_HEAP_ANALYSIS_CHECKBOX_NAME);
    }

    private void layoutComponents() {
        // One filling column that holds the single section panel.
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(createHeapPanel());
    }

    private JPanel createHeapPanel() {
        JPanel panel = ComponentUtil.createSectionPanel(Messages.getString("heap.dump.analysis.title"));
        // Two columns, with a paragraph gap below the first row. The header and footer labels span
        // both columns, while the checkbox sits in the first.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));
        panel.add(new MultiLineLabel(Messages.getStringOrDefault("general.settings.snapshots.header", "The heap walker needs to analyze the heap dump before it can be" +
                " shown. Depending on the heap size, this analysis can take a long time. ZendeNo can save" +
                " the results of the analysis, so that <b>snapshots can be opened much faster</b>.")), "spanx, growx");
        panel.add(storeHeapCheckBox);
        // "newline para" starts the footer on a new row with a paragraph gap before it.
        panel.add(new MultiLineLabel(Messages.getStringOrDefault("general.settings.snapshots.footer",
                "If the analysis is missing, ZendeNo will simply perform it again when you open the snapshot." +
                        "<p>You can also use the <b>jpanalyze</b> command line tool to pre-analyze " +
                        "snapshots were taken automatically in offline mode.</p>")),
                "newline para, spanx, growx");
        return panel;
    }
}
