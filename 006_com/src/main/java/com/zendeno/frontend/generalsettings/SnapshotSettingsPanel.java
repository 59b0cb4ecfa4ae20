/*
 * Settings page for the heap dump analysis type. A RadioButtonGroup over all SaveMode values is
 * loaded from GeneralSettings in onReset and written back in isComplete. The layout puts one
 * explanatory label above the options and one below. The first radio button shares a row with the
 * "Available storage options" label, and each following button skips the first column so that all
 * buttons line up in the second column.
 */
package com.zendeno.frontend.generalsettings;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.PagePanel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.settings.SaveMode;
import com.zendeno.frontend.FrontendUtil;

import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SnapshotSettingsPanel extends PagePanel {
    private static final String helpTopic = "zendeno.generalSettings.snapshots";

    private RadioButtonGroup storageOptionGroup;

    public SnapshotSettingsPanel(GeneralSettingsDialog generalSettingsDialog) {
        super(generalSettingsDialog);
        initialize();
    }

    private void initialize() {
        createComponents();
        layoutComponents();
    }

    /**
     * Unlike its neighbours this override does not call super.onReset.
     */
    @Override
    public void onReset() {
        GeneralSettings generalSettings = ConfigStore.getInstance().getOptionsStore();
        storageOptionGroup.setSelectedValue(generalSettings.getHeapDumpAnalysisType());
    }

    /**
     * Whatever value the group returns is stored after the cast to SaveMode, and the page always
     * reports itself complete.
     */
    @Override
    public boolean isComplete() {
        GeneralSettings generalSettings = ConfigStore.getInstance().getOptionsStore();
        generalSettings.setHeapDumpAnalysisType((SaveMode)storageOptionGroup.getSelectedValue());
        return true;
    }

    private void createComponents() {
        storageOptionGroup = new RadioButtonGroup(SaveMode.values());
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(createStoragePanel());
        FrontendUtil.enableHelp(this, helpTopic);
    }

    private JPanel createStoragePanel() {
        JPanel storagePanel = SwingUtils.createTitledPanel("Heap Dump Analysis Type");
        // Two columns: column 0 holds the caption and column 1 holds the radio buttons. The "para"
        // gap separates the top text from the options.
        storagePanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));

        storagePanel.add(new DetailLabel("The heap walker needs to analyze the heap dump before it can be shown. " +
                                              "Depending on the heap size, this analysis can take a long time. ZendeNo " +
                                              "can save the results of the analysis, so that <b>snapshots can be " +
                                              "opened much faster</b>."), "spanx, growx");
        storagePanel.add(new JLabel("Available storage options:"));
        // For example, with three modes: the first button lands beside the caption, and the second
        // and third start new rows because of wrap, each skipping column 0.
        boolean first = true;
        for (JRadioButton radioButton : (Collection<JRadioButton>) storageOptionGroup.getButtons()) {
            storagePanel.add(radioButton, first ? "" : "skip");
            first = false;
        }

        // "newline para" forces a fresh row with a paragraph gap after the last button, whichever
        // column it ended in.
        storagePanel.add(new DetailLabel("If the analysis is missing, ZendeNo will simply perform it again " +
                                              "when you open the snapshot.<br><br>You can also use the <b>jpanalyze</b> command line " +
                                              "tool to pre-analyze snapshots were taken automatically in offline mode."),
                              "newline para, spanx, growx");
        return storagePanel;
    }
}
