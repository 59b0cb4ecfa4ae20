/*
 * Settings tab with one checkbox that mirrors the stored heap dump analysis flag, shown below an
 * explanatory HTML text. loadSettings copies the flag from the ProfilerConfig settings store into
 * the checkbox, and saveSettings writes the checkbox state back. The box therefore reflects the
 * store only after loadSettings has run, and a new value takes effect only when saveSettings is
 * called.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SettingsPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapDumpSettingsPanel extends SettingsPanel {
    /**
     * Same string the checkbox receives as its component name in createCheckBox, so the box can be
     * located by this name.
     */
    public static final String STORE_HEAP_ANALYSIS_CHECKBOX = "storeHeapAnalysisCheckBox";
    private JCheckBox storeAnalysisBox;

    public HeapDumpSettingsPanel(Window dialog) {
        super(dialog);
        this.initialize();
    }

    /**
     * The checkbox must exist before layoutComponents runs, because createPanel adds it to the
     * titled panel.
     */
    private void initialize() {
        this.createCheckBox();
        this.layoutComponents();
    }

    @Override
    public void loadSettings() {
        this.storeAnalysisBox.setSelected(ProfilerConfig.getInstance().getSettingsStore().isStoreHeapDumpAnalysis());
    }

    @Override
    public boolean saveSettings() {
        ProfilerConfig.getInstance().getSettingsStore().setStoreHeapDumpAnalysis(this.storeAnalysisBox.isSelected());
        // Nothing here can fail validation, so saving always reports success.
        return true;
    }

    private void createCheckBox() {
        this.storeAnalysisBox = new JCheckBox("Store heap dump analysis");
        this.storeAnalysisBox.setName("storeHeapAnalysisCheckBox");
    }

    private void layoutComponents() {
        this.setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        this.add(this.createPanel());
    }

    private JPanel createPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Heap Dump Analysis");
        // Two columns, with the second one growing; the para gap in the row constraints separates
        // the intro text from the checkbox row, and spanx lets both texts cover both columns.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));
        panel.add(new HtmlTextPane("The heap walker needs to analyze the heap dump before it can be shown. Depending on the heap size, this analysis can take a long time. ZendeNo can save the results of the analysis, so that <b>snapshots can be opened much faster</b>."), "spanx, growx");
        panel.add(this.storeAnalysisBox);
        panel.add(new HtmlTextPane("If the analysis is missing, ZendeNo will simply perform it again when you open the snapshot.<br><br>You can also use the <b>jpanalyze</b> command line tool to pre-analyze snapshots were taken automatically in offline mode."), "newline para, spanx, growx");
        return panel;
    }
}
