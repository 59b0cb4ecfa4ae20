/*
 * Final wizard page that shows the JVMs found by a search in an editable JvmListPanel and merges
 * them into the list of another JvmListPanel. setResults loads the found JVMs and a suggested name
 * into resultsPanel, so it needs initComponents to have built that panel first. mergeFoundJvms
 * matches entries by home directory, keeps the names of existing entries and appends new ones. It
 * may change that panel's current selection, then writes the merged list back.
 */
package com.zendeno.frontend.jvmsearch.pages;

import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.settings.JvmConfiguration;
import com.zendeno.frontend.jvmsearch.JvmListPanel;
import com.zendeno.frontend.jvmsearch.JvmSearchWizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CheckJvmsPage extends WizardPage {
    private static final String PAGE_ID = CheckJvmsPage.class.getName();

    private JvmListPanel resultsPanel;

    private List<JvmConfiguration> foundJvms;
    private String selectedName;
    private JvmListPanel modePage;

    public CheckJvmsPage(JvmSearchWizard dialog, JvmListPanel modePage) {
        super(dialog, PAGE_ID);
        this.modePage = modePage;
        this.foundJvms = new ArrayList<JvmConfiguration>();
        initPage();
    }

    public void setResults(List<JvmConfiguration> jvms, String selectedName) {
        this.foundJvms = jvms;
        this.selectedName = selectedName;
        resultsPanel.setJvms(this.foundJvms);
    }

    /**
     * Reads the entries from resultsPanel, not from foundJvms. The suggested JVM is selected only
     * when the panel's current name no longer matches any merged entry. A null or empty
     * selectedName, or one that matches no display name, leaves the selection as it was.
     */
    public void mergeFoundJvms() {
        List<JvmConfiguration> existingJvms = modePage.getJvms();
        for (JvmConfiguration jvm : resultsPanel.getJvms())
            mergeJvm(jvm, existingJvms);
        if (findJvmByName(modePage.getCurrentJvmName(), existingJvms) == null && !"".equals(selectedName)) {
            JvmConfiguration selectedJvm = findJvmByName(selectedName, existingJvms);
            if (selectedJvm != null) {
                // Prefers the display name of the first entry sharing the selected JVM's home
                // directory and falls back to selectedName.
                String nameFromConfig = findNameByPath(selectedJvm.getHomeDirectory(), existingJvms);
                String nameToSelect = nameFromConfig != null ? nameFromConfig : selectedName;
                modePage.setCurrentJvmName(nameToSelect);
            }
        }
        modePage.setJvms(existingJvms);
    }

    private JvmConfiguration findJvmByName(String name, List<JvmConfiguration> jvms) {
        for (JvmConfiguration jvm : jvms) {
            if (jvm.getDisplayName().equals(name))
                return jvm;
        }
        return null;
    }

    public String findNameByPath(String jvmPath, List<JvmConfiguration> jvms) {
        for (JvmConfiguration jvm : jvms) {
            if (jvm.getHomeDirectory().equals(jvmPath))
                return jvm.getDisplayName();
        }
        return null;
    }

    /**
     * Matches on the exact home directory string and updates only the first match. That entry
     * takes all of the new data through copyFrom but keeps its own name. An unmatched JVM is
     * appended unchanged.
     */
    private void mergeJvm(JvmConfiguration newJvm, List<JvmConfiguration> existingJvms) {
        for (JvmConfiguration jvm : existingJvms) {
            if (jvm.getHomeDirectory().equals(newJvm.getHomeDirectory())) {
                String origName = jvm.getName();
                jvm.copyFrom(newJvm);
                jvm.setName(origName);
                return;
            }
        }
        existingJvms.add(newJvm);
    }

    @Override
    protected String getTitle() {
        return "Check found Java virtual machines";
    }

    /**
     * Last page of the wizard: Back is hidden, Next is disabled and Finish is enabled.
     */
    @Override
    protected void initComponents() {
        super.initComponents();

        resultsPanel = new JvmListPanel(getParentDialog(), false, false);

        backButton.setVisible(false);
        nextButton.setEnabled(false);
        finishButton.setEnabled(true);
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap",
                "[grow]",
                "[]para[grow]"));

        panel.add(new MultiLineLabel("Please check the found JVMs which are displayed below and name them appropriately. On finishing the dialog they will be merged into the existing list of JVMs."), "growx");

        panel.add(resultsPanel, "grow");

        return panel;
    }

}
