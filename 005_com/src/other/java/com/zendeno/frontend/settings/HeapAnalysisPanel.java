/*
 * Editor panel with one checkbox mapped to the global store-heap-dump-analysis setting.
 * loadSettings copies the stored flag into the checkbox, and applySettings writes it back and
 * always returns true. The checkbox sits in a titled panel between an explanatory header and
 * footer.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapAnalysisPanel extends EditorComponent {
    /**
     * Public name given to the checkbox with setName, so other code can locate it by component
     * name.
     */
    public static final String CHECKBOX_NAME = "storeHeapAnalysisCheckBox";

    private JCheckBox storeCheckBox;

    public HeapAnalysisPanel(SettingsDialog parent) {
        super(parent);
        initComponents();
    }

    private void initComponents() {
        // The checkbox must exist before layout adds it to the content panel.
        createCheckBox();
        layoutPanel();
    }

    @Override
    public void loadSettings() {
        storeCheckBox.setSelected(ConfigManager.getInstance().getGlobalSettings().isStoreHeapDumpAnalysis());
    }

    @Override
    public boolean applySettings() {
        ConfigManager.getInstance().getGlobalSettings().setStoreHeapDumpAnalysis(storeCheckBox.isSelected());
        return true;
    }

    private void createCheckBox() {
        storeCheckBox = new JCheckBox(FrontendMessages.getMessage("store.heap.dump.analysis.checkbox"));
        storeCheckBox.setName(CHECKBOX_NAME);
    }

    private void layoutPanel() {
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(createContentPanel());
    }

    private JPanel createContentPanel() {
        JPanel p = SwingUtils.createTitledPanel(FrontendMessages.getMessage("heap.dump.analysis.title"));
        // Two columns and three rows. The header spans both columns, the checkbox takes the first
        // cell, and the footer starts a new row after a paragraph gap.
        p.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]"));
        p.add(new HtmlLabel(FrontendMessages.getHtml("general.settings.snapshots.header", "The heap walker needs to analyze the heap dump before it can be shown. Depending on the heap size, this analysis can take a long time. ZendeNo can save the results of the analysis, so that <b>snapshots can be opened much faster</b>.")), "spanx, growx");
        p.add(storeCheckBox);
        p.add(new HtmlLabel(FrontendMessages.getHtml("general.settings.snapshots.footer", "If the analysis is missing, ZendeNo will simply perform it again when you open the snapshot.<p>You can also use the <b>jpanalyze</b> command line tool to pre-analyze snapshots were taken automatically in offline mode.</p>")), "newline para, spanx, growx");
        return p;
    }
}
